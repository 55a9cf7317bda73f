/*
 * Robolectric tests for the ScientificRevenue Unity bridge, running against the
 * com.scientificrevenue.api classes. They cover what getInstance writes to preferences, session
 * calls, ad delivery to the game's listener, slot lookup, purchases, and how balance reasons are
 * mapped. Before each test, both singletons are cleared so a fresh bridge is built, much as in a
 * new process. SDK activity is checked through ShadowLog messages under the ScientificRevenueSDK
 * tag, in the order they were logged.
 */
package plugin.scientificrevenue.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.scientificrevenue.api.ConfigurationBuilder;
import com.scientificrevenue.api.PaymentWallAd;
import com.scientificrevenue.api.PaymentWallSlot;
import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScientificRevenueTest {
    /**
     * The slots are listed as 100, 500, 200 gems. Because gems_200 comes after gems_500, the
     * minimum-slot check at 318 passes only if amounts are compared rather than list order
     * followed.
     */
    private static final PaymentWallAd STORE = new PaymentWallAd("pkg-1", "store", "ad-1", PaymentWallAd.Kind.SALE,
            "Gem sale", "Gems", "Gems for the mansion", "Gems", "Buy", "x", PaymentWallAd.Urgency.HIGH,
            List.of(new PaymentWallSlot("gems_100", "gems", 100, 990_000),
                    new PaymentWallSlot("gems_500", "gems", 500, 3_990_000),
                    new PaymentWallSlot("gems_200", "gems", 200, 1_990_000)));
    /**
     * A second ad with an empty extra and a single coins slot, used to check multi-ad delivery and
     * listener removal.
     */
    private static final PaymentWallAd COINS = new PaymentWallAd("pkg-2", "coins", "ad-2", PaymentWallAd.Kind.STANDARD,
            "Coins", "Coins", "A pile of coins", "Coins", "Get", "", PaymentWallAd.Urgency.LOW,
            List.of(new PaymentWallSlot("coins_1000", "coins", 1000, 490_000)));

    private Context context;
    private ScientificRevenue bridge;

    @Before
    public void newProcess() {
        // Without clearing these two static fields, getInstance would return the previous test's
        // bridge, still holding its session and listeners.
        ReflectionHelpers.setStaticField(ScientificRevenue.class, "sAdapter", null);
        ReflectionHelpers.setStaticField(com.scientificrevenue.api.ScientificRevenue.class, "instance", null);
        // The activity is built before getInstance, and its context is what the preference checks
        // read.
        context = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
        bridge = ScientificRevenue.getInstance();
    }

    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        // Collects only the message text of each entry, in the order it was logged.
        ShadowLog.getLogsForTag("ScientificRevenueSDK").forEach(log -> lines.add(log.msg));
        return lines;
    }

    /**
     * Starts the session and registers the listener before the ads arrive, so that delivery
     * reaches the listener.
     */
    private void sessionWithAds(PaymentWallAdEventListener listener) {
        bridge.startSession("u1", new ConfigurationBuilder());
        bridge.setAdListener(listener);
        com.scientificrevenue.api.ScientificRevenue.getInstance().receiveAdsFromServer(STORE, COINS);
    }

    @Test
    public void instanceRecordsThePluginAndGameInPrefs() {
        assertSame(bridge, ScientificRevenue.getInstance());
        SharedPreferences prefs = context.getSharedPreferences("PluginPrefs", Context.MODE_PRIVATE);
        assertEquals("4.2", prefs.getString("pluginVersion", null));
        assertEquals("1.4.4", prefs.getString("sdkVersion", null));
        assertEquals("unity", prefs.getString("gameEngineName", null));
        assertEquals("1.0", prefs.getString("gameVersionName", null));
        assertEquals("1", prefs.getString("gameVersionCode", null));
        assertEquals("com.zenrevia.mansion", prefs.getString("gamePackageName", null));
        assertEquals("android", prefs.getString("gameOS", null));
        // gameEngineVersion stays UNKNOWN until setGameEngineVersion is called, which overwrites
        // the stored value.
        assertEquals("UNKNOWN", prefs.getString("gameEngineVersion", null));

        bridge.setGameEngineVersion("2022.3.10f1");
        assertEquals("2022.3.10f1", prefs.getString("gameEngineVersion", null));
    }

    @Test
    public void sessionStartsPausesResumesAndStops() {
        bridge.startSession("u1", new ConfigurationBuilder());
        assertEquals("u1", bridge.minimalSingleton.getCurrentSession().getUserId());
        bridge.pauseSession();
        bridge.resumeSession();
        bridge.sendMessage("level", "5");
        bridge.stopSession();
        assertNull(bridge.minimalSingleton.getCurrentSession());
        // A pause after stopSession logs nothing, so the expected log ends with the stopSession
        // line.
        bridge.pauseSession();

        // Pausing is logged with flush true, and sendMessage is logged as key colon value.
        assertEquals(List.of("startSession u1", "pauseSession u1 flush true", "resumeSession u1",
                "sendMessage u1 level: 5", "stopSession u1"), sdkLog());
    }

    @Test
    public void adsFromTheServerReachTheGamesListener() {
        List<SRPaymentWallAdEvent[]> received = new ArrayList<>();
        PaymentWallAdEventListener listener = received::add;
        sessionWithAds(listener);

        // Both ads arrive in a single listener call as one two-element array, in the order the
        // server sent them.
        assertEquals(1, received.size());
        SRPaymentWallAdEvent store = received.get(0)[0];
        assertEquals(2, received.get(0).length);
        // The event's type is empty. Kind and urgency arrive as their enum names, SALE and HIGH.
        assertEquals(List.of("", "pkg-1", "store", "ad-1", "SALE", "Gem sale", "Gems", "Gems for the mansion", "Gems",
                        "Buy", "x", "HIGH"),
                List.of(store.type, store.paymentWallPackageId, store.paymentWallKey, store.paymentWallAdKey, store.kind,
                        store.paymentWallHeading, store.shortTitle, store.longTitle, store.currencyTitle,
                        store.callToAction, store.extra, store.urgency));
        assertEquals("coins", received.get(0)[1].paymentWallKey);

        SRPaymentWallSlotWrapper[] slots = bridge.getPaymentWallSlots("store");
        assertEquals(3, slots.length);
        // Slots are returned in the ad's own order, so index 0 is gems_100.
        assertEquals("gems_100", slots[0].sku);
        assertEquals(100, slots[0].amount);
        // A null key gives null, while a key that matches no ad gives an empty array.
        assertNull(bridge.getPaymentWallSlots(null));
        assertEquals(0, bridge.getPaymentWallSlots("unknown").length);

        bridge.notifyPaymentWallDisplayed("store", "shop");
        assertTrue(sdkLog().contains("notifyPaymentWallDisplayed store/ad-1 Gems in shop"));
        bridge.notifyPaymentWallDisplayed("unknown", "shop");
        // For an unknown ad key, the bridge logs under its own class name, naming the current user
        // u1.
        assertTrue(ShadowLog.getLogsForTag(ScientificRevenue.class.getName()).stream()
                .anyMatch(log -> log.msg.equals("notifyPaymentWallDisplayed no ad with key unknown found for user u1")));

        bridge.removeAdListener(listener);
        com.scientificrevenue.api.ScientificRevenue.getInstance().receiveAdsFromServer(COINS);
        // Once the listener is removed, a second delivery does not reach it, so the count stays at
        // 1.
        assertEquals(1, received.size());

    }

    @Test
    public void purchaseOfASlotOfTheAd() {
        // The listener ignores events; this test only needs the ads to be present.
        sessionWithAds(events -> { });

        // coins_1000 is not a slot of the store ad, so starting a purchase returns null.
        assertNull(bridge.notifyPurchaseStarted("coins_1000", "store"));
        // Nothing has been bought yet, so no purchased slot is returned.
        assertNull(bridge.getPurchasedSlot("gems_100"));
        assertSame(STORE, bridge.notifyPurchaseStarted("gems_100", "store").getPaymentWallAd());
        bridge.notifyPurchaseSucceded("gems_100", "USD", 990_000, "{\"orderId\":\"1\"}", "signature");
        assertEquals("gems_100", bridge.getPurchasedSlot("gems_100").sku);

        // Asking for at least 150 gems picks the smallest slot that qualifies: gems_200, not
        // gems_500.
        assertEquals("gems_200", bridge.getMinimumSlot("store", "gems", 150).sku);
        assertNull(bridge.getMinimumSlot("store", "gems", 1000));
        // No slot of the store ad uses the coins currency, so the result is null.
        assertNull(bridge.getMinimumSlot("store", "coins", 1));
    }

    @Test
    public void balanceReasonsFallBackToGift() {
        bridge.notifyBalance("wallet", 100);
        bridge.notifyBalanceIncrease("wallet", 50, "gift");
        bridge.notifyBalanceIncrease("wallet", 5, "lottery");
        bridge.notifyBalanceDecrease("wallet", 20, "spend", "sword");
        bridge.notifyBalanceDecrease("wallet", 1, "tax", "door");

        // Reasons that are not enum names, such as lottery and tax, are logged as GIFT. The
        // running balance goes 100, +50 = 150, +5 = 155, -20 = 135, -1 = 134.
        assertEquals(List.of("notifyBalance wallet = 100", "notifyBalanceIncrease wallet +50 GIFT = 150",
                "notifyBalanceIncrease wallet +5 GIFT = 155", "notifyBalanceDecrease wallet -20 SPEND for sword = 135",
                "notifyBalanceDecrease wallet -1 GIFT for door = 134"), sdkLog());
    }
}
