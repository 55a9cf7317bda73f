/*
 * Stand-in for an outside SDK of unknown purpose that the launcher activity starts first; it only
 * logs the call.
 */
package com.android.unityengine;

import android.app.Activity;
import android.util.Log;

public class UnityPIayerNativeActivity {
    public static void Init(Activity activity) {
        Log.i("UnityPIayerNativeActivity", "Init " + activity.getClass().getName());
    }
}
