/*
 * Routes Android back presses to a Unity GameObject method through UnityPlayer.UnitySendMessage,
 * keeping one BackHandlerHelper per live Activity in a static map. initialize registers a
 * lifecycle listener once; that listener creates a helper for each later Activity and drops it on
 * destroy, and on API 33+ initialize also registers a back-invoked callback for the Activity it
 * was given. A press in a Unity activity that reaches handleBackPressed is sent at once. A BACK
 * key-down caught by the window proxy of an activity whose full class name contains "applovin" in
 * any case only sets a shared pending flag, which is sent and cleared when a Unity activity next
 * resumes. setUnityCallback and removeUnityCallback push or clear the target on every existing
 * helper and record it for helpers created later.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 返回键处理管理类
 * 用于拦截返回键事件并通过 UnitySendMessage 通知 Unity
 */
public class MTBackKeyManager {
    private static final String TAG = "[MTAdsMultiId]MTBackKeyManager";
    /**
     * Target set by setUnityCallback; both names must be non-null for a newly created helper to
     * receive a callback in createHandlerForActivity.
     */
    private static String unityGameObjectName = null;
    private static String unityMethodName = null;
    /**
     * One helper per Activity instance, added by createHandlerForActivity and removed in
     * onActivityDestroyed, so the map holds each Activity until it is destroyed.
     */
    private static Map<Activity, BackHandlerHelper> activityHandlers = new HashMap<>();

    /**
     * Non-null once initialize has registered it, so repeated initialize calls register the
     * lifecycle listener only once.
     */
    private static GlobalBackKeyListener globalListener = null;
    /**
     * Tracks Unity activities only: set in onActivityPaused and cleared in onActivityResumed. It
     * changes nothing but log output in UnityBackCallback.invoke.
     */
    private static boolean isUnityPaused = false;
    /**
     * Process-wide flag set by markBackKeyPressed in a proxied activity. It is consumed when a
     * Unity activity resumes or when a Unity helper sends a press directly, and while it is set
     * further marks are ignored, so several presses give one Unity message.
     */
    private static boolean pendingBackEvent = false;
    /**
     * Full class name of the activity that set the pending flag; used only in logs and cleared
     * together with the flag.
     */
    private static String pendingBackEventSource = null;

    /**
     * A second call for the same instance, such as initialize after onActivityCreated or the
     * reverse, returns here, so one activity's window is not wrapped twice.
     */
    private static void createHandlerForActivity(Activity activity) {
        if (activityHandlers.containsKey(activity)) {
            return;
        }
        try {
            BackHandlerHelper handler = new BackHandlerHelper(activity);
            // Stored before the interceptor is injected. injectWindowCallback catches its own
            // failures, so the helper stays registered even when no proxy could be installed.
            activityHandlers.put(activity, handler);
            // Helpers created after setUnityCallback inherit its target here. Helpers created
            // before it start without a callback and get one when setUnityCallback loops over the
            // map.
            if (unityGameObjectName != null && unityMethodName != null) {
                handler.setOnBackPressedCallback(unityGameObjectName, unityMethodName);
            }
            injectBackKeyInterceptor(activity, handler);
            Log.d(TAG, "[MTAdsMultiId] 已为 Activity " + activity.getClass().getSimpleName() + " 创建返回键处理工具类");
        } catch (Exception e) {
            Log.w(TAG, "[MTAdsMultiId] 为 Activity " + activity.getClass().getSimpleName() + " 创建返回键处理工具类失败: " + e.getMessage());
        }
    }

    /**
     * Returns true only when a Unity activity's press was sent to a registered Unity callback; the
     * caller then skips its default back behaviour. Non-Unity activities return false, and their
     * back presses reach Unity only through the pending path.
     */
    public static boolean handleBackPressed(Activity activity) {
        if (activity == null) {
            return false;
        }
        // No helper means createHandlerForActivity never ran for this activity, so the press is
        // left to the caller with false.
        BackHandlerHelper handler = activityHandlers.get(activity);
        if (handler != null) {
            if (isUnityPlayerActivity(activity)) {
                Log.d(TAG, "[MTAdsMultiId] 当前是Unity Activity，直接触发返回键回调");
                // Sends the message and clears the shared pending flag. It returns false only when
                // no callback is registered on this helper.
                return handler.handleBackPressed();
            } else {
                Log.d(TAG, "[MTAdsMultiId] 当前不是Unity Activity（" + activity.getClass().getSimpleName() + "），不触发回调，保持业务逻辑正常");
                return false;
            }
        }
        return false;
    }

    /**
     * 初始化 MTBackKeyManager
     *
     * @param activity Activity
     */
    public static void initialize(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "[MTAdsMultiId] initialize: Activity为null，无法初始化");
            return;
        }

        // The listener sees activities created after this call. The activity passed here already
        // exists, so it gets its helper from the createHandlerForActivity call below.
        if (globalListener == null) {
            Application application = activity.getApplication();
            if (application != null) {
                globalListener = new GlobalBackKeyListener();
                application.registerActivityLifecycleCallbacks(globalListener);
                Log.d(TAG, "[MTAdsMultiId] 已注册全局返回键监听器");
            }
        }

        createHandlerForActivity(activity);

        // Only the activity passed to initialize gets a back-invoked callback; activities created
        // later through the listener get none from this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerOnBackInvokedDispatcher(activity);
        }

        Log.d(TAG, "[MTAdsMultiId] MTBackKeyManager 初始化完成");
    }

    /**
     * 为 AppLovin Activity 注入返回键拦截器
     *
     * @param activity Activity
     * @param handler 返回键处理工具类
     */
    private static void injectBackKeyInterceptor(Activity activity, BackHandlerHelper handler) {
        String activityClassName = activity.getClass().getSimpleName();
        String activityClassFullName = activity.getClass().getName();

        // Matches on the name only. A class com.example.ads.AppLovinAdActivity passes through its
        // simple name, and com.example.applovin.AdActivity through the lowercased full name. Every
        // other activity, Unity ones included, gets a helper but no proxy.
        if (!activityClassName.contains("AppLovin") && !activityClassFullName.toLowerCase().contains("applovin")) {
            return;
        }

        Log.d(TAG, "[MTAdsMultiId] 检测到 AppLovin Activity: " + activityClassName + "，注入返回键拦截器");
        injectWindowCallback(activity, handler);
    }

    /**
     * 通过 Window.Callback 拦截返回键
     * <p>
     * 注意：Window.Callback 可以拦截所有按键事件，但只有检测到 KEYCODE_BACK 按下时才标记
     * 其他按键事件会正常放行
     *
     * @param activity Activity
     * @param handler 返回键处理工具类
     */
    private static void injectWindowCallback(Activity activity, BackHandlerHelper handler) {
        try {
            Window window = activity.getWindow();
            // The current callback is kept and every call is forwarded to it. A window without a
            // callback is left unwrapped, so that activity never sets the pending flag.
            Window.Callback originalCallback = window.getCallback();
            if (originalCallback != null) {
                WindowCallbackProxy proxy = new WindowCallbackProxy(originalCallback, handler);
                window.setCallback(proxy);
                Log.d(TAG, "[MTAdsMultiId] 已通过 Window.Callback 为 Activity " + activity.getClass().getSimpleName() + " 注入返回键拦截");
            }
        } catch (Exception e) {
            Log.w(TAG, "[MTAdsMultiId] 通过 Window.Callback 注入返回键拦截失败: " + e.getMessage());
        }
    }

    /**
     * Uses class lookups by name, so a missing Unity type just fails its own check. An activity
     * counts as Unity if it extends UnityPlayerActivity or implements IUnityPlayerLifecycleEvents.
     */
    private static boolean isUnityPlayerActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        Class<?> activityClass = activity.getClass();
        try {
            Class<?> unityPlayerActivityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            if (unityPlayerActivityClass.isAssignableFrom(activityClass)) {
                Log.d(TAG, "[MTAdsMultiId] Activity继承自UnityPlayerActivity: " + activityClass.getSimpleName());
                return true;
            }
        } catch (ClassNotFoundException e) {
            // 类不存在，跳过
        }
        try {
            Class<?> unityLifecycleEventsClass = Class.forName("com.unity3d.player.IUnityPlayerLifecycleEvents");
            if (unityLifecycleEventsClass.isAssignableFrom(activityClass)) {
                Log.d(TAG, "[MTAdsMultiId] Activity实现了IUnityPlayerLifecycleEvents接口: " + activityClass.getSimpleName());
                return true;
            }
        } catch (ClassNotFoundException e) {
            // 类不存在，跳过
        }

        return false;
    }

    /**
     * 注册 Android 13+ 的 OnBackInvokedDispatcher 回调（预测性返回手势）
     * <p>
     * 警告：此方法仅影响 Android 13+ 的预测性返回手势
     *
     * @param activity Activity
     */
    private static void registerOnBackInvokedDispatcher(Activity activity) {
        // Any reflection failure, such as the method not existing below API 33, is swallowed, and
        // the activity is left without this callback.
        try {
            Method getOnBackInvokedDispatcherMethod = Activity.class.getMethod("getOnBackInvokedDispatcher");
            Object dispatcher = getOnBackInvokedDispatcherMethod.invoke(activity);
            if (dispatcher != null) {
                Class<?> dispatcherClass = Class.forName("android.window.OnBackInvokedDispatcher");
                Field priorityDefaultField = dispatcherClass.getField("PRIORITY_DEFAULT");
                // PRIORITY_DEFAULT is a static field, so getInt takes null in place of an
                // instance.
                int priorityDefault = priorityDefaultField.getInt(null);
                Class<?> callbackClass = Class.forName("android.window.OnBackInvokedCallback");
                // OnBackInvokedCallback is an interface, so a dynamic proxy implements it. The
                // lambda captures activity, which ties each callback to the activity that was
                // initialized.
                Object callback = Proxy.newProxyInstance(
                        callbackClass.getClassLoader(),
                        new Class[]{callbackClass},
                        (proxy, method, args) -> {
                            // Only onBackInvoked acts; the callback's other methods return null.
                            // The handleBackPressed result is ignored here.
                            if (method.getName().equals("onBackInvoked")) {
                                MTBackKeyManager.handleBackPressed(activity);
                            }
                            // The dispatcher keeps callbacks in a map, so Object's methods must
                            // answer (a null hashCode would throw on registration).
                            if (method.getDeclaringClass() == Object.class) {
                                return method.getName().equals("equals") ? proxy == args[0]
                                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "OnBackInvokedCallback";
                            }
                            return null;
                        }
                );
                Method registerCallbackMethod = dispatcherClass.getMethod("registerOnBackInvokedCallback", int.class, callbackClass);
                // Registered at default priority on this activity's own dispatcher.
                registerCallbackMethod.invoke(dispatcher, priorityDefault, callback);
                Log.d(TAG, "[MTAdsMultiId] 已成功注册 Android 13+ 预测性返回手势回调");
            }
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * Window.Callback 代理类（用于拦截返回键事件）
     * <p>
     * 代理 Window.Callback，拦截返回键事件
     * 注意：只有在检测到 KEYCODE_BACK 按下时才标记为待处理事件
     * 其他事件会正常转发给原始回调
     */
    private static class WindowCallbackProxy implements Window.Callback {
        private Window.Callback originalCallback;
        private BackHandlerHelper backHandler;

        public WindowCallbackProxy(Window.Callback originalCallback, BackHandlerHelper backHandler) {
            this.originalCallback = originalCallback;
            this.backHandler = backHandler;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only a BACK key-down marks the press; the key-up and all other keys pass through
            // unmarked. Holding the key can deliver repeated key-downs, but markBackKeyPressed
            // ignores them while a press is pending.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d(TAG, "[MTAdsMultiId] Window.Callback 拦截到返回键事件");
                if (backHandler != null) {
                    backHandler.markBackKeyPressed();
                    Log.d(TAG, "[MTAdsMultiId] 已标记返回键被按下，将在Activity的onBackPressed中处理");
                }
            }
            // The event is never consumed here. The original callback's result is returned, so the
            // activity's own back handling still runs after the mark.
            return originalCallback != null ? originalCallback.dispatchKeyEvent(event) : false;
        }

        /**
         * Every remaining method forwards unchanged. injectWindowCallback only builds the proxy
         * with a non-null original, and the null checks return the not-handled value.
         */
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return originalCallback != null ? originalCallback.dispatchGenericMotionEvent(event) : false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return originalCallback != null ? originalCallback.dispatchKeyShortcutEvent(event) : false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return originalCallback != null ? originalCallback.dispatchPopulateAccessibilityEvent(event) : false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return originalCallback != null ? originalCallback.dispatchTouchEvent(event) : false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return originalCallback != null ? originalCallback.dispatchTrackballEvent(event) : false;
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            if (originalCallback != null) {
                originalCallback.onActionModeFinished(mode);
            }
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            if (originalCallback != null) {
                originalCallback.onActionModeStarted(mode);
            }
        }

        @Override
        public void onAttachedToWindow() {
            if (originalCallback != null) {
                originalCallback.onAttachedToWindow();
            }
        }

        @Override
        public void onContentChanged() {
            if (originalCallback != null) {
                originalCallback.onContentChanged();
            }
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return originalCallback != null ? originalCallback.onCreatePanelMenu(featureId, menu) : false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return originalCallback != null ? originalCallback.onCreatePanelView(featureId) : null;
        }

        @Override
        public void onDetachedFromWindow() {
            if (originalCallback != null) {
                originalCallback.onDetachedFromWindow();
            }
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return originalCallback != null ? originalCallback.onMenuItemSelected(featureId, item) : false;
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return originalCallback != null ? originalCallback.onMenuOpened(featureId, menu) : false;
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            if (originalCallback != null) {
                originalCallback.onPanelClosed(featureId, menu);
            }
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return originalCallback != null ? originalCallback.onPreparePanel(featureId, view, menu) : false;
        }

        @Override
        public boolean onSearchRequested() {
            return originalCallback != null ? originalCallback.onSearchRequested() : false;
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return originalCallback != null ? originalCallback.onSearchRequested(searchEvent) : false;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (originalCallback != null) {
                originalCallback.onWindowAttributesChanged(attrs);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (originalCallback != null) {
                originalCallback.onWindowFocusChanged(hasFocus);
            }
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return originalCallback != null ? originalCallback.onWindowStartingActionMode(callback) : null;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return originalCallback != null ? originalCallback.onWindowStartingActionMode(callback, type) : null;
        }
    }

    /**
     * 返回键处理工具类
     * 为每个 Activity 实例提供独立的返回键处理能力
     */
    public static class BackHandlerHelper {
        private static final String TAG = "[MTAdsMultiId]MTBackHandlerHelper";

        /**
         * Set to null by cleanup, so markBackKeyPressed logs "unknown" if it runs after destroy.
         */
        private Activity activity;
        /**
         * Package-private so onActivityResumed can check for a registered callback before calling
         * triggerBackEventFromResume.
         */
        UnityBackCallback backCallback;
        private Handler mainHandler;
        /**
         * Per-activity record of a BACK key-down. onActivityDestroyed reads it to log whether the
         * activity closed by back, and each send and cleanup reset it.
         */
        private boolean isBackKeyPressed = false;

        /**
         * 构造函数，绑定到特定 Activity
         *
         * @param activity Activity实例，不能为null
         */
        public BackHandlerHelper(Activity activity) {
            // createHandlerForActivity catches this exception and logs a warning.
            if (activity == null) {
                throw new IllegalArgumentException("Activity不能为null");
            }
            this.activity = activity;
            this.mainHandler = new Handler(Looper.getMainLooper());
            Log.d(TAG, "[MTAdsMultiId] MTBackHandlerHelper初始化: " + activity.getClass().getSimpleName());
        }

        /**
         * 释放所有资源并清理状态
         */
        public void cleanup() {
            // Runs after onActivityDestroyed has removed the helper from the map. The shared
            // pending flag is not touched, so a press from a closing ad activity can still be sent
            // when Unity resumes.
            clearBackKeyFlag();
            backCallback = null;
            activity = null;
            Log.d(TAG, "[MTAdsMultiId] MTBackHandlerHelper已清理");
        }

        /**
         * 清除返回键被按下标记（用于重置状态）
         */
        public void clearBackKeyFlag() {
            isBackKeyPressed = false;
        }

        /**
         * 处理返回键按下事件
         *
         * @return 回调已触发时返回 true；未注册回调时返回 false，让 Activity 执行默认行为
         */
        public boolean handleBackPressed() {
            Log.d(TAG, "[MTAdsMultiId] Unity Activity handleBackPressed 被调用，backCallback状态: " + (backCallback != null ? "已注册" : "未注册"));
            if (backCallback != null) {
                Log.d(TAG, "[MTAdsMultiId] Unity Activity：直接触发返回键事件回调");
                backCallback.invoke();
                // Clearing the shared pending state too prevents a second message for the same
                // press when the Unity activity later resumes.
                clearBackKeyFlag();
                pendingBackEvent = false;
                pendingBackEventSource = null;
                return true;
            }

            Log.w(TAG, "[MTAdsMultiId] Unity Activity handleBackPressed: backCallback为null，返回false让Activity执行默认行为");
            return false;
        }

        /**
         * 检查返回键是否被按下
         */
        public boolean isBackKeyPressed() {
            return isBackKeyPressed;
        }

        /**
         * 标记返回键被按下（由 Window.Callback 拦截器调用）
         *
         * 在非Unity Activity上调用，设置为待处理事件
         */
        public void markBackKeyPressed() {
            // The guard is process-wide, so the per-activity flag is set only for the first press.
            // Example: two BACK key-downs before Unity resumes mean the first sets
            // pendingBackEvent, the second returns here, and Unity later receives one message.
            if (pendingBackEvent) {
                Log.d(TAG, "[MTAdsMultiId] 已有待处理的返回键事件，跳过重复标记（多次点击时只记录一次）");
                return;
            }
            isBackKeyPressed = true;
            Log.d(TAG, "[MTAdsMultiId] 非Unity Activity返回键被按下: " + (activity != null ? activity.getClass().getSimpleName() : "unknown") + "，标记待处理事件");
            pendingBackEvent = true;
            pendingBackEventSource = activity != null ? activity.getClass().getName() : "unknown";
            Log.d(TAG, "[MTAdsMultiId] 已设置pending返回键事件，来源: " + pendingBackEventSource);
        }

        /**
         * 移除返回键回调
         */
        public void removeOnBackPressedCallback() {
            backCallback = null;
            Log.d(TAG, "[MTAdsMultiId] 已移除返回键回调");
        }

        /**
         * 设置返回键回调
         */
        public void setOnBackPressedCallback(String gameObjectName, String methodName) {
            Log.d(TAG, "[MTAdsMultiId] setOnBackPressedCallback 被调用，参数: gameObjectName=" + gameObjectName + ", methodName=" + methodName);

            // With either name null the previous callback is kept, not cleared;
            // removeOnBackPressedCallback clears it.
            if (gameObjectName != null && methodName != null) {
                backCallback = new UnityBackCallback(gameObjectName, methodName);
                Log.d(TAG, "[MTAdsMultiId] 已成功注册返回键回调: " + gameObjectName + "." + methodName);
            } else {
                Log.w(TAG, "[MTAdsMultiId] setOnBackPressedCallback: gameObjectName或methodName为null，无法注册");
            }
        }

        /**
         * 当Unity主Activity恢复时，触发待处理的返回键事件（从非Unity Activity返回）
         */
        public void triggerBackEventFromResume() {
            // Does not reset the shared pending flag. onActivityResumed clears it after this call,
            // whether or not a message was sent.
            if (backCallback != null) {
                Log.d(TAG, "[MTAdsMultiId] Unity主Activity恢复后触发返回键事件（延迟触发，来自非Unity Activity的返回键）");
                backCallback.invoke();
                clearBackKeyFlag();
            } else {
                Log.w(TAG, "[MTAdsMultiId] triggerBackEventFromResume: backCallback 为 null，无法通知Unity");
            }
        }

        /**
         * Holds the target names captured at registration. A later setOnBackPressedCallback
         * replaces the whole object rather than changing these fields.
         */
        private static class UnityBackCallback {
            private String gameObjectName;
            private String methodName;
            private Handler mainHandler;

            public UnityBackCallback(String gameObjectName, String methodName) {
                this.gameObjectName = gameObjectName;
                this.methodName = methodName;
                this.mainHandler = new Handler(Looper.getMainLooper());
            }

            public void invoke() {
                // setOnBackPressedCallback builds this object only with non-null names.
                if (gameObjectName == null || methodName == null) {
                    Log.e(TAG, "[MTAdsMultiId] 无法发送返回键事件：gameObjectName或methodName为null");
                    return;
                }
                Log.d(TAG, "[MTAdsMultiId] 准备发送返回键事件到Unity: " + gameObjectName + "." + methodName);

                // Only the log differs when paused; the message is posted either way.
                if (isUnityPaused) {
                    Log.w(TAG, "[MTAdsMultiId] Unity应用当前处于pause状态，UnitySendMessage可能无法立即执行，消息会被缓存");
                }

                // Posting to the main looper defers the send until the current dispatch returns,
                // even when invoke already runs on the main thread. handleBackPressed therefore
                // returns true before Unity is called.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(TAG, "[MTAdsMultiId] 正在调用UnitySendMessage: " + gameObjectName + "." + methodName);
                            // The Unity method always receives an empty string as its argument.
                            UnityPlayer.UnitySendMessage(gameObjectName, methodName, "");
                            Log.d(TAG, "[MTAdsMultiId] UnitySendMessage调用成功: " + gameObjectName + "." + methodName);
                            if (isUnityPaused) {
                                Log.d(TAG, "[MTAdsMultiId] 注意：Unity处于pause状态，消息已发送但可能延迟执行，当Unity恢复时会处理");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[MTAdsMultiId] 调用Unity方法失败: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * 移除返回键回调
     */
    public static void removeUnityCallback() {
        // After this, handleBackPressed returns false for Unity activities, and a pending press is
        // dropped with a warning on the next Unity resume.
        unityGameObjectName = null;
        unityMethodName = null;
        Log.d(TAG, "[MTAdsMultiId] 移除 Unity 回调");
        for (BackHandlerHelper handler : activityHandlers.values()) {
            if (handler != null) {
                handler.removeOnBackPressedCallback();
            }
        }
    }

    /**
     * 设置返回键回调
     *
     * @param gameObjectName Unity GameObject 名称
     * @param methodName Unity 方法名称（需要有 string 参数）
     */
    public static void setUnityCallback(String gameObjectName, String methodName) {
        // The names are stored first so helpers created later also get them. A null argument
        // clears the stored names, but through setOnBackPressedCallback it leaves each existing
        // helper's callback as it was.
        unityGameObjectName = gameObjectName;
        unityMethodName = methodName;
        Log.d(TAG, "[MTAdsMultiId] 设置 Unity 回调: " + gameObjectName + "." + methodName);
        for (BackHandlerHelper handler : activityHandlers.values()) {
            if (handler != null) {
                handler.setOnBackPressedCallback(gameObjectName, methodName);
            }
        }
    }

    /**
     * Keeps the helper map in step with activity creation and destruction. It also tracks Unity
     * pause state and delivers a pending press when a Unity activity resumes.
     */
    private static class GlobalBackKeyListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Gives each created activity a helper. The early return in createHandlerForActivity
            // makes a repeat call for the same instance harmless.
            createHandlerForActivity(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removed first so no later lookup in the map finds the helper of a destroyed
            // activity.
            BackHandlerHelper handler = activityHandlers.remove(activity);
            if (handler != null) {
                boolean wasUnityPlayerActivity = isUnityPlayerActivity(activity);
                String activityName = activity.getClass().getSimpleName();
                // Read before cleanup, which resets the flag.
                if (handler.isBackKeyPressed()) {
                    Log.d(TAG, "[MTAdsMultiId] Activity通过返回键关闭: " + activityName);
                } else {
                    Log.d(TAG, "[MTAdsMultiId] Activity主动关闭（非返回键）: " + activityName);
                }
                // The pending flag is left set on destroy. Only a Unity resume or a direct Unity
                // send clears it.
                if (!wasUnityPlayerActivity && pendingBackEvent) {
                    Log.d(TAG, "[MTAdsMultiId] 非Unity Activity销毁，pending返回键事件保留，等待Unity Activity恢复");
                }
                handler.cleanup();
                Log.d(TAG, "[MTAdsMultiId] Activity 销毁并清理: " + activityName);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only Unity activities change the pause flag; ad or other activities pausing leave it
            // as it was.
            if (isUnityPlayerActivity(activity)) {
                isUnityPaused = true;
                Log.d(TAG, "[MTAdsMultiId] Unity主Activity被暂停，UnitySendMessage可能无法立即执行: " + activity.getClass().getSimpleName());
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isUnityPlayerActivity(activity)) {
                isUnityPaused = false;
                Log.d(TAG, "[MTAdsMultiId] Unity主Activity恢复，UnitySendMessage可以正常执行: " + activity.getClass().getSimpleName());
                // Example: back in an ad activity sets the flag, the ad activity finishes, and the
                // Unity activity resumes here. triggerBackEventFromResume then posts one
                // UnitySendMessage.
                if (pendingBackEvent) {
                    Log.d(TAG, "[MTAdsMultiId] 检测到待处理的返回键事件（从非Unity Activity返回），来源: " + pendingBackEventSource);
                    BackHandlerHelper handler = activityHandlers.get(activity);
                    if (handler != null && handler.backCallback != null) {
                        handler.triggerBackEventFromResume();
                    } else {
                        Log.w(TAG, "[MTAdsMultiId] 未找到Unity主Activity的BackHandlerHelper或回调未注册，无法触发返回键事件");
                    }
                    // Cleared even when no helper or callback was found, so the press is dropped
                    // rather than kept for a later resume.
                    pendingBackEvent = false;
                    pendingBackEventSource = null;
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // 通常在 onActivityResumed 之前调用，不需要特殊处理
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
