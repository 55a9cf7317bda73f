/*
 * Covers how the launcher activity starts and what it keeps for the game. Among these are the
 * application class, UnityPlayer.currentActivity, the command line and the native crash handler,
 * along with the deep link and notification data read from the launch intent. Cached values are
 * read-once: each getter returns its value a single time and null afterwards. A later intent
 * replaces the link and sends the notification id straight to the game. A screen-size change is
 * handled in place, with the orientation rule applied again. SelectCommandLine is tested on its
 * own with SDK_INT switched to Android 9.
 */
package com.zenrevia.mansion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import com.jalroren.nativecrashtracker.NativeCrashHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Every message the activity sends to the game appears as a log line under the Unity tag;
     * other test classes import this method to check them.
     */
    public static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void launcherStartsThePlayerWithTheLaunchData() {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setData(Uri.parse("mansion://open/castle"))
                .putExtra("id", "42").putExtra("type", "reward");
        MTGoogleUnityPlayerActivity activity = Robolectric
                .buildActivity(MTGoogleUnityPlayerActivity.class, launch).setup().get();

        assertTrue(activity.getApplication() instanceof MTApplication);
        assertSame(activity, UnityPlayer.currentActivity);
        // The command line went through SelectCommandLine: the engine's null line became "".
        assertEquals("", activity.getIntent().getStringExtra("unity"));
        assertTrue(NativeCrashHandler.isCrashHandlerInitedStatic());
        // The game is told only that a link exists, with an empty argument; it fetches the URL
        // through getDeepLinkURL.
        assertTrue(unityMessages().contains("DeepLink.OnReceiveAppLink(\"\")"));
        assertTrue(activity.hasCachedDeepLinkURL());
        assertEquals("mansion://open/castle", activity.getDeepLinkURL());
        assertNull(activity.getDeepLinkURL());
        assertFalse(activity.hasCachedDeepLinkURL());
        // The launch extras id 42 and type reward are joined with a bar into 42|reward.
        assertEquals("42|reward", activity.getNotificationId());
        assertNull(activity.getNotificationId());
    }

    @Test
    public void newIntentReplacesTheLinkAndSendsTheNotificationAtOnce() {
        ActivityController<MTGoogleUnityPlayerActivity> controller = Robolectric
                .buildActivity(MTGoogleUnityPlayerActivity.class,
                        new Intent(Intent.ACTION_MAIN).setData(Uri.parse("mansion://open/castle")))
                .setup();

        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("mansion://open/garden"))
                .putExtra("id", "7"));

        // With the game already running, id 7 is sent at once, so nothing is left cached for
        // getNotificationId.
        assertTrue(unityMessages().contains("(singleton) NotificationManager.LaunchFromNotification(\"7\")"));
        assertNull(controller.get().getNotificationId());
        assertEquals("mansion://open/garden", controller.get().getDeepLinkURL());
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-mdpi")
    public void unfoldingKeepsTheRunningPlayerAndReappliesTheOrientationRule() {
        ActivityController<MTGoogleUnityPlayerActivity> controller = Robolectric
                .buildActivity(MTGoogleUnityPlayerActivity.class).setup();
        MTGoogleUnityPlayerActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());

        // A recreated launcher would end the process in onDestroy.
        RuntimeEnvironment.setQualifiers("w1600dp-h1200dp");
        // Switching to 1600 by 1200 dp must not recreate the activity; the same instance now
        // allows any user orientation.
        controller.configurationChange(new Configuration(activity.getApplication().getResources().getConfiguration()));

        assertSame(activity, controller.get());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void commandLineKeepsANamedGraphicsApiAndForcesGlesBeforeAndroid10() {
        assertEquals("", GraphicsApiCompatibility.SelectCommandLine(null));
        assertEquals("-a", GraphicsApiCompatibility.SelectCommandLine("-a"));

        int sdk = Build.VERSION.SDK_INT;
        // Pretending to run on Android 9 exercises the pre-Android 10 rule; the finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals("-force-gles", GraphicsApiCompatibility.SelectCommandLine(null));
            // -force-gles is appended unless the line already names a graphics API, as
            // -force-vulkan and -force-gles31 do.
            assertEquals("-a -force-gles", GraphicsApiCompatibility.SelectCommandLine("-a"));
            assertEquals("-force-vulkan", GraphicsApiCompatibility.SelectCommandLine("-force-vulkan"));
            assertEquals("-force-gles31", GraphicsApiCompatibility.SelectCommandLine("-force-gles31"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
