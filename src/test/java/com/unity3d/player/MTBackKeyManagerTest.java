/*
 * Tests how MTBackKeyManager routes back presses to Unity. Once a game object and method are set,
 * a back press on the game activity sends that Unity message instead of finishing it. Presses on
 * another full-screen activity while the game is paused are held and sent once on resume. With
 * predictive back, a callback is registered with the window's dispatcher. Unity messages are
 * counted from "Unity" log lines after the main looper drains.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MTBackKeyManagerTest {
    /**
     * This is the message expected for game object BackHandler and method OnBack, with an empty
     * argument.
     */
    private static final String ON_BACK = "BackHandler.OnBack(\"\")";

    /** Stands in for the ad SDK's full-screen activity. */
    public static class AppLovinFullscreenActivity extends Activity {
    }

    private ActivityController<SampleCustomActivity> game;

    @Before
    public void newProcess() {
        // Every static field is put back to its start value, so a callback or held press cannot
        // leak between tests. The field names must match the manager's own.
        ReflectionHelpers.setStaticField(MTBackKeyManager.class, "globalListener", null);
        ReflectionHelpers.setStaticField(MTBackKeyManager.class, "activityHandlers", new HashMap<>());
        ReflectionHelpers.setStaticField(MTBackKeyManager.class, "unityGameObjectName", null);
        ReflectionHelpers.setStaticField(MTBackKeyManager.class, "unityMethodName", null);
        ReflectionHelpers.setStaticField(MTBackKeyManager.class, "pendingBackEvent", false);
        game = Robolectric.buildActivity(SampleCustomActivity.class).setup();
    }

    private static long onBackMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals(ON_BACK)).count();
    }

    @Test
    public void backPressReachesUnityUntilTheCallbackIsRemoved() {
        SampleCustomActivity activity = game.get();
        activity.setOnBackPressedCallback("BackHandler", "OnBack");
        // With a callback set, the press goes to Unity and the activity stays open; once the
        // callback is removed, the default behaviour finishes the activity.
        activity.onBackPressed();
        assertEquals(1, onBackMessages());
        assertFalse(activity.isFinishing());

        activity.removeOnBackPressedCallback();
        activity.onBackPressed();
        assertEquals(1, onBackMessages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callbackSetEarlierAppliesToALaterActivity() {
        game.get().setOnBackPressedCallback("BackHandler", "OnBack");
        // The callback is kept in static state, so an activity created afterwards sends the press
        // too.
        SampleCustomActivity later = Robolectric.buildActivity(SampleCustomActivity.class).setup().get();
        later.onBackPressed();
        assertEquals(1, onBackMessages());
    }

    private void pressBackOnAnAd(int times) {
        Activity ad = Robolectric.buildActivity(AppLovinFullscreenActivity.class).setup().get();
        game.pause();
        for (int i = 0; i < times; i++) {
            // Each press is sent as a down and then an up event to the ad window's decor view.
            ad.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ad.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void backPressOnAnAdIsDeliveredOnceWhenTheGameResumes() {
        game.get().setOnBackPressedCallback("BackHandler", "OnBack");
        pressBackOnAnAd(3);
        assertEquals(0, onBackMessages());

        game.resume();
        // Three presses while paused become one message on resume. A further pause and resume
        // sends nothing, so the held press is cleared once it is delivered.
        assertEquals(1, onBackMessages());
        game.pause().resume();
        assertEquals(1, onBackMessages());
    }

    @Test
    public void backPressOnAnAdWithoutACallbackIsDropped() {
        pressBackOnAnAd(1);
        game.resume();
        game.get().setOnBackPressedCallback("BackHandler", "OnBack");
        game.pause().resume();
        // A press made while no callback is set is not kept for a callback set later.
        assertEquals(0, onBackMessages());
    }

    @Test
    public void predictiveBackCallbackSendsThePress() {
        // As android:enableOnBackInvokedCallback="true" would (an API 33 attribute that aapt,
        // linking against API 29, cannot write), the app opts in to predictive back.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        SampleCustomActivity activity = Robolectric.buildActivity(SampleCustomActivity.class).setup().get();
        activity.setOnBackPressedCallback("BackHandler", "OnBack");
        // The window's dispatcher, behind the activity's proxy, holds the registered callbacks.
        Object dispatcher = ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        Map<OnBackInvokedCallback, Integer> callbacks = ReflectionHelpers.getField(dispatcher, "mAllCallbacks");
        List<OnBackInvokedCallback> registered = callbacks.keySet().stream()
                .filter(callback -> Proxy.isProxyClass(callback.getClass())).collect(Collectors.toList());
        assertEquals(1, registered.size());

        // Calling onBackInvoked directly does what the system would do at the end of a back
        // gesture.
        registered.get(0).onBackInvoked();
        assertEquals(1, onBackMessages());
    }
}
