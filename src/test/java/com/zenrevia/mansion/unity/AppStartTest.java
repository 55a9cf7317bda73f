package com.zenrevia.mansion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsThePlayerWithTheLaunchData() {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setData(Uri.parse("mansion://open/castle"))
                .putExtra("id", "42").putExtra("type", "reward")
                .putExtra("unity", "-force-vulkan");
        MTGoogleUnityPlayerActivity activity = Robolectric
                .buildActivity(MTGoogleUnityPlayerActivity.class, launch).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("-force-vulkan", activity.getIntent().getStringExtra("unity"));
        assertEquals("42|reward", activity.getNotificationId());
        assertEquals("mansion://open/castle", activity.getDeepLinkURL());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(log -> log.msg.equals("DeepLink.OnReceiveAppLink(\"\")")));
        assertNull(activity.getNotificationId());
    }
}
