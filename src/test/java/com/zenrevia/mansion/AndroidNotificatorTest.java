/*
 * Drives AndroidNotificator end to end on Robolectric. startAlarm schedules an AlarmManager entry,
 * and firing its PendingIntent makes the receiver post a notification. Tapping that notification
 * must reach the player activity that is already running, whose onNewIntent forwards the id to the
 * game as a Unity message. Each test starts from a fresh launcher activity built in launch().
 * Results are read back from the shadow alarm and notification managers. The recurring and
 * clearing tests check that the ids given to startAlarm or onReceive are the keys later used to
 * cancel or remove.
 */
package com.zenrevia.mansion;

import static com.zenrevia.mansion.unity.AppStartTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.zenrevia.mansion.resources.R;
import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificatorTest {
    /**
     * Kept beside the activity so a tap's intent can be delivered to this same instance with
     * newIntent.
     */
    private ActivityController<MTGoogleUnityPlayerActivity> controller;
    private MTGoogleUnityPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup();
        activity = controller.get();
        // Shadows of the activity's own services, so they see exactly what AndroidNotificator
        // scheduled and posted through that context.
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @Test
    public void alarmPostsTheNotificationThatReopensTheGame() throws Exception {
        long now = System.currentTimeMillis();
        // The asserts trace the arguments: 60 becomes a trigger about 60,000 ms from now, 5 is the
        // notification id, and the trailing 0 leaves the alarm one-shot with a zero interval.
        AndroidNotificator.startAlarm("daily", "Mansion", "Your reward is ready", "com.zenrevia.mansion", 60, 5, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A 5 second window allows for the time between reading now here and startAlarm reading
        // the clock itself.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60_000)) < 5_000);
        assertEquals(0, alarm.getIntervalMs());

        // Sending the scheduled PendingIntent stands for the alarm firing; idling the main looper
        // lets the broadcast reach the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notifications.getNotification(5);
        // The channel id is the packageName given to startAlarm followed by .notification.
        assertEquals("com.zenrevia.mansion.notification", notification.getChannelId());
        assertEquals("Mansion", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        AndroidNotificator.clearNotification(5);
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void eachTapReachesTheRunningGameWithItsOwnId() throws Exception {
        Intent alarm = new Intent(activity, AndroidNotificator.class).putExtra("title", "Mansion")
                .putExtra("label", "Ready").putExtra("packageName", "com.zenrevia.mansion");
        // onReceive is called directly with ids 31 and 32, so two notifications exist that differ
        // only in their id.
        new AndroidNotificator().onReceive(activity, new Intent(alarm).putExtra("id", 31));
        new AndroidNotificator().onReceive(activity, new Intent(alarm).putExtra("id", 32));

        // Tapping the later one first shows that each contentIntent keeps its own id instead of
        // the most recent extras.
        for (int id : new int[] {32, 31}) {
            notifications.getNotification(id).contentIntent.send();
            Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
            // The host's part: the tap's component resolves to the running singleTask launcher,
            // which gets the intent through onNewIntent.
            ActivityInfo target = activity.getPackageManager().getActivityInfo(tap.getComponent(), 0);
            assertEquals(MTGoogleUnityPlayerActivity.class.getName(), target.targetActivity);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
            // The tap is handed to the existing activity, so the Unity message can only come from
            // its onNewIntent path.
            controller.newIntent(tap);
            assertTrue(unityMessages().contains("(singleton) NotificationManager.LaunchFromNotification(\"" + id + "\")"));
        }
    }

    @Test
    public void recurringAlarmRepeatsAndCancels() {
        AndroidNotificator.startAlarm("weekly", "Mansion", "Come back", "com.zenrevia.mansion", 60, 6, 3);
        // The last startAlarm argument counts days: 3 gives an interval of 3 × INTERVAL_DAY.
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        AndroidNotificator.cancelNotification(6);
        // Cancelling id 6 removes the only scheduled alarm, so nothing remains to peek.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void clearAllRemovesEveryNotificationAndAnUnknownPackagePostsNone() {
        Intent alarm = new Intent(activity, AndroidNotificator.class).putExtra("title", "Mansion")
                .putExtra("label", "Ready").putExtra("id", 8);
        // The base intent carries id 8 and the second copy overrides it with 9; the distinct ids
        // give two separate notifications.
        new AndroidNotificator().onReceive(activity, new Intent(alarm).putExtra("packageName", "com.zenrevia.mansion"));
        new AndroidNotificator().onReceive(activity, new Intent(alarm).putExtra("id", 9)
                .putExtra("packageName", "com.zenrevia.mansion"));
        assertEquals(2, notifications.size());

        AndroidNotificator.clearAll();
        assertEquals(0, notifications.size());
        // After clearAll, an intent naming an unknown package must post nothing, so the count
        // stays at zero.
        new AndroidNotificator().onReceive(activity, new Intent(alarm).putExtra("packageName", "com.unknown.app"));
        assertEquals(0, notifications.size());
    }
}
