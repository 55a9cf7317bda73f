/*
 * Tests NativeUtility's device readings on the game activity. Battery level and charging come from
 * the sticky ACTION_BATTERY_CHANGED broadcast, free RAM from ActivityManager.MemoryInfo, and the
 * advertising id from two Settings.Secure values.
 */
package com.jalroren.nativeutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilityTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
    }

    /**
     * Level and status always go in, but the scale only when it is positive, so scale 0 sends a
     * broadcast with no EXTRA_SCALE at all.
     */
    private void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        if (scale > 0) {
            intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        }
        // Being sticky, the broadcast is kept after it is sent, so later reads see it; each call
        // replaces the previous one.
        activity.sendStickyBroadcast(intent);
    }

    @Test
    public void batteryLevelAndChargingComeFromTheStickyBroadcast() {
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent.
        assertEquals(90, NativeUtility.GetBatteryQuantity());
        assertTrue(NativeUtility.GetIsCharging());

        battery(45, 0, BatteryManager.BATTERY_STATUS_FULL);
        // Without a scale the level reads as 0 instead of 45.
        assertEquals(0, NativeUtility.GetBatteryQuantity());
        // A full battery also counts as charging.
        assertTrue(NativeUtility.GetIsCharging());

        battery(45, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(NativeUtility.GetIsCharging());
    }

    @Test
    public void freeRamIsInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 512L * 1024 * 1024;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        // 512 * 1024 * 1024 bytes divided by 1024 * 1024 gives 512 megabytes.
        assertEquals(512L, NativeUtility.getFreeRam(activity));
    }

    @Test
    public void advertisingIdOnlyWhenTrackingIsAllowed() {
        ContentResolver resolver = activity.getContentResolver();
        // With neither setting written, the result is an empty string.
        assertEquals("", NativeUtility.getAmazonAdvertisingId(activity));

        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        Settings.Secure.putString(resolver, "advertising_id", "3c9a7f0e-1b2d-4e5f-8a9b-0c1d2e3f4a5b");
        assertEquals("3c9a7f0e-1b2d-4e5f-8a9b-0c1d2e3f4a5b", NativeUtility.getAmazonAdvertisingId(activity));

        Settings.Secure.putString(resolver, "advertising_id", "00000000-0000-0000-0000-000000000000");
        assertEquals("", NativeUtility.getAmazonAdvertisingId(activity));

        Settings.Secure.putString(resolver, "advertising_id", "3c9a7f0e-1b2d-4e5f-8a9b-0c1d2e3f4a5b");
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        // Turning on limit_ad_tracking hides even an id that was returned before.
        assertEquals("", NativeUtility.getAmazonAdvertisingId(activity));
    }
}
