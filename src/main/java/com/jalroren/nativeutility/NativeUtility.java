/*
 * Static helpers that query device state for a Unity player: an ad id from secure settings,
 * battery level and charging state from the sticky battery-changed broadcast, free memory and the
 * manufacturer. The battery methods depend on UnityPlayer.currentActivity being set, while the
 * others take an Activity or nothing.
 */
package com.jalroren.nativeutility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class NativeUtility {
	public NativeUtility() {
	}

	public static String getAmazonAdvertisingId(Activity activity) {
		try {
			ContentResolver cr = activity.getContentResolver();
			// A value of 0 means ad tracking is not limited; any other value, or a missing setting
			// caught below, yields an empty string.
			if (Settings.Secure.getInt(cr, "limit_ad_tracking") == 0) {
				String advertisingId = Settings.Secure.getString(cr, "advertising_id");
				return advertisingId.equals("00000000-0000-0000-0000-000000000000") ? "" : advertisingId;
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		return "";
	}

	private static Intent batteryIntent = null;

	/**
	 * The sticky battery intent is fetched on every call, so level and status are the current ones.
	 */
	private static Intent GetBatteryIntent() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// Registering a null receiver does not subscribe; it returns the last sticky battery
		// broadcast, or null if there is none.
		batteryIntent = UnityPlayer.currentActivity.registerReceiver(null, intentFilter);

		return batteryIntent;
	}

	public static int GetBatteryQuantity() {
		Intent intent = GetBatteryIntent();

		if (intent != null) {
			int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			if (scale > 0) {
				// The integer percentage is truncated, so level 45 on scale 50 gives 90; a missing
				// scale (-1) falls through to 0.
				return rawlevel * 100 / scale;
			}
		}

		return 0;
	}

	public static boolean GetIsCharging() {
		Intent intent = GetBatteryIntent();

		if (intent != null) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging.
			return status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
		}

		return false;
	}

	public static long getFreeRam(Activity activity) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes and 1048576 is one MiB, so 3221225472 bytes gives 3072.
		return mi.availMem / 1048576L;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}
}
