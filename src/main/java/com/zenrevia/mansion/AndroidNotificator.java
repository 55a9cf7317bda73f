/*
 * Schedules local notifications for a Unity game through AlarmManager and posts them when the
 * alarm fires. startAlarm packs the texts into a broadcast to this receiver, keyed by
 * notificationId as the PendingIntent request code. onReceive unpacks them, builds a notification
 * that opens the game activity and posts it under the same id. cancelNotification rebuilds a
 * matching PendingIntent to drop a pending alarm, while clearNotification and clearAll remove
 * notifications already shown. The static methods need UnityPlayer.currentActivity.
 */
package com.zenrevia.mansion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AndroidNotificator extends BroadcastReceiver {
    public static void startAlarm(String name, String title, String description, String packageName, int delay,
                                  int notificationId, int recurring) {
        Activity activity = UnityPlayer.currentActivity;
        Calendar calendar = Calendar.getInstance();
        //time in seconds
        calendar.add(Calendar.SECOND, delay);
        long miliSeconds = calendar.getTimeInMillis();

        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(activity, AndroidNotificator.class);

        intentAlarm.putExtra("name", name);
        intentAlarm.putExtra("title", title);
        intentAlarm.putExtra("label", description);
        intentAlarm.putExtra("id", notificationId);
        intentAlarm.putExtra("packageName", packageName);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code is notificationId, so each id gets its own alarm, and
            // FLAG_UPDATE_CURRENT lets a new call with the same id replace the stored extras.
            // Android 12 and later require an explicit mutability flag.
            pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intentAlarm, (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (recurring > 0) {
            // Repeats every recurring days from the first trigger, so recurring 7 gives a weekly
            // alarm; RTC_WAKEUP wakes the device.
            mgr.setRepeating(AlarmManager.RTC_WAKEUP, miliSeconds, AlarmManager.INTERVAL_DAY * recurring, pendingIntent);
        } else {
            // Zero or negative recurring means a single alarm.
            mgr.set(AlarmManager.RTC_WAKEUP, miliSeconds, pendingIntent);
        }
        Log.i("nima", "set" + Integer.toString(notificationId));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        // Keys match those set in startAlarm, where "label" carries the description.
        String name = extra.getString("name");
        String title = extra.getString("title");
        String label = extra.getString("label");
        String packageName = extra.getString("packageName");
        int notificationId = extra.getInt("id", 0);
        Class<? extends Activity> activityToLunch;
        try {
            // Loaded by name through the receiver's class loader; if the class is absent, nothing
            // is posted.
            activityToLunch = (Class<? extends Activity>)
                    context.getClassLoader()
                            .loadClass("com.zenrevia.mansion.unity.MTUnityPlayerActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            // packageName comes from the alarm extras, and an unknown package also ends without a
            // notification.
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        int iconPkg = applicationInfo.icon;
        Log.i("nima", "iconLolliPop");

        // Prefers a drawable named ic_launcher from that package; getIdentifier returns 0 when
        // none exists, and then the app's own icon is used.
        int idIcon = context.getResources().getIdentifier("ic_launcher", "drawable", packageName);
        if (idIcon == 0) {
            Log.i("nima", "icon not found");
            idIcon = iconPkg;
        }

        Intent intentSet = new Intent(context, activityToLunch);
        // The id reaches the opened activity as a string, not an int.
        intentSet.putExtra("id", Integer.toString(notificationId));

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Using notificationId as the request code keeps a separate PendingIntent, with its
            // own id extra, for each notification.
            pendingIntent = PendingIntent.getActivity(context, notificationId, intentSet, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationId, intentSet, 0);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This is 0 if the package has no ic_notification_large drawable.
        int aLargeIconID = context.getResources().getIdentifier("ic_notification_large", "drawable", packageName);

        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = String.format("%s.notification", applicationInfo.packageName);
            CharSequence channelName = packageManager.getApplicationLabel(applicationInfo);
            String channelDescription = String.format("%s Notification Channel", applicationInfo.packageName);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            // Runs on every receipt, but the channel id is derived from the package, so repeated
            // calls reuse one channel.
            nm.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(label);
            builder.setSmallIcon(idIcon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), aLargeIconID));
            // The ticker is set only for a non-empty name.
            if (name != null && name.length() > 0) {
                builder.setTicker(name);
            }
            notification = builder.build();
        } else {
            // Below Android 8 no channel is needed, so the compat builder is used without one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(label);
            builder.setSmallIcon(idIcon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), aLargeIconID));
            if (name != null && name.length() > 0) {
                builder.setTicker(name);
            }
            notification = builder.build();
        }

        // Posting under notificationId replaces an earlier notification with the same id, and
        // clearNotification removes it by that id.
        nm.notify(notificationId, notification);
        Log.i("nima", "receive" + Integer.toString(notificationId));
    }


    /**
     * Removes only a shown notification; a scheduled alarm for the id still fires.
     */
    public static void clearNotification(int id) {
        NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(id);
        Log.i("nima", "clear" + Integer.toString(id));
    }

    public static void clearAll() {
        NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every shown notification of the app but leaves all scheduled alarms in place.
        nManager.cancelAll();
    }

    public static void cancelNotification(int id) {
        Log.i("nima", "cancel" + Integer.toString(id));
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // No extras are needed because PendingIntent matching ignores extras, so the target class
        // and the id as request code find the alarm set by startAlarm.
        Intent intentAlarm = new Intent(activity, AndroidNotificator.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(activity, id, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(activity, id, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancelling both the PendingIntent and the alarm stops any further firing, repeating
        // alarms included.
        pendingIntent.cancel();
        mgr.cancel(pendingIntent);
    }
}
