package com.zenrevia.mansion;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: launches the launcher activity on Robolectric, the host, with the deep link
 * (-Dlink) and notification extras (-Did, -Dtype) given on the command line, then plays the
 * game's first calls and prints what the game receives (tag "Unity") with the app's log lines.
 * Run: mvn -q test -Dtest=StartApp -Dlink=mansion://open/castle -Did=42 -Dtype=reward
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("link") != null) {
            launch.setData(Uri.parse(System.getProperty("link")));
        }
        launch.putExtra("id", System.getProperty("id"));
        launch.putExtra("type", System.getProperty("type"));

        MTGoogleUnityPlayerActivity activity =
                Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Unity command line: " + activity.getIntent().getStringExtra("unity"));
        System.out.println("getNotificationId: " + activity.getNotificationId());
        System.out.println("hasCachedDeepLinkURL: " + activity.hasCachedDeepLinkURL());
        System.out.println("getDeepLinkURL: " + activity.getDeepLinkURL());
        System.out.println("getLocale: " + activity.getLocale() + ", getSdkVersion: " + activity.getSdkVersion());
    }
}
