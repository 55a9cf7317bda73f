/*
 * Robolectric tests of BillingBridge on a device without Google Play. initialize must still send
 * the game the fallback country message. After destroy, a second initialize must build a new
 * billing client. Unity messages are counted from log lines under the "Unity" tag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    private Activity activity;

    @Before
    public void launch() {
        // Clearing the static singleton makes each test start like a fresh process; without it,
        // the second test would reuse the first test's bridge.
        ReflectionHelpers.setStaticField(BillingBridge.class, "instance", null);
        activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
    }

    private static long fallbacks() {
        // Running queued main-looper tasks first means messages posted to the main thread are also
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream()
                .filter(log -> log.msg.equals("GooglePlayBillingWrapper.OnBillingCountryReceived(\"|true\")")).count();
    }

    @Test
    public void withoutGooglePlayTheGameGetsTheFallback() {
        BillingBridge.initialize(activity);
        assertEquals(1, fallbacks());
        BillingBridge bridge = BillingBridge.getInstance();
        assertEquals("", bridge.getCountryCode());
        assertFalse(bridge.isReady());
    }

    @Test
    public void destroyLetsInitializeBuildANewClient() {
        BillingBridge.initialize(activity);
        Object first = ReflectionHelpers.getField(BillingBridge.getInstance(), "billingClient");
        BillingBridge.getInstance().destroy();
        BillingBridge.initialize(activity);
        Object second = ReflectionHelpers.getField(BillingBridge.getInstance(), "billingClient");
        assertNotSame(first, second);
        assertTrue(second != null);
        // The count covers the whole test, so 2 means each initialize sent the fallback exactly
        // once.
        assertEquals(2, fallbacks());
    }
}
