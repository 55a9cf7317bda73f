/*
 * Routes the Android back press through MTBackKeyManager: onCreate initializes the manager with
 * this activity, onBackPressed asks it first and uses the default activity behavior when it
 * returns false, and the two public methods hand a Unity GameObject and method name to it or clear
 * them. onKeyDown only logs the back key and returns the superclass result unchanged.
 */
package com.unity3d.player;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * 重写返回键处理，通过MTBackKeyManager将返回键事件转发给Unity层。
 * Unity层可调用setOnBackPressedCallback和removeOnBackPressedCallback()设置或移除回调。
 */
public class SampleCustomActivity extends UnityPlayerActivity {

    private static final String TAG = "[MTAdsMultiId]SampleCustomActivity";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "[MTAdsMultiId] SampleCustomActivity onCreate");

        // Runs on every activity creation, so a recreated activity initializes the manager again
        // with the new instance.
        MTBackKeyManager.initialize(this);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "[MTAdsMultiId] onBackPressed 被调用 - Android原生层捕获返回键事件");

        // 调用Unity层处理方法
        if (MTBackKeyManager.handleBackPressed(this)) {
            return;
        }

        Log.d(TAG, "[MTAdsMultiId] Unity 层未处理，Android原生层执行默认退出行为");
        // The default back behavior runs only when no Unity callback took the press.
        super.onBackPressed();
    }

    /**
     * Both names are passed on unchanged, with no null or empty check here.
     */
    public void setOnBackPressedCallback(String gameObjectName, String callbackMethodName) {
        Log.d(TAG, "[MTAdsMultiId] setOnBackPressedCallback 被调用: " + gameObjectName + "." + callbackMethodName);
        MTBackKeyManager.setUnityCallback(gameObjectName, callbackMethodName);
    }

    public void removeOnBackPressedCallback() {
        Log.d(TAG, "[MTAdsMultiId] removeOnBackPressedCallback 被调用");
        MTBackKeyManager.removeUnityCallback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs; the key is not consumed here, so the superclass decides how the back key is
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "[MTAdsMultiId] onKeyDown 捕获到返回键事件 (KEYCODE_BACK)，等待系统调用onBackPressed()");
        }
        return super.onKeyDown(keyCode, event);
    }
}
