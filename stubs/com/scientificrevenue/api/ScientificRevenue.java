/*
 * Stand-in for the Scientific Revenue SDK (com.scientificrevenue.api), a monetisation service whose
 * SDK no registry serves and whose pricing server is not here: a plain replacement with the members
 * that the Unity bridge (plugin.scientificrevenue.unity) calls. The server's part, sending ads, is
 * ScientificRevenue.receiveAdsFromServer, called by a test or the start example.
 */
package com.scientificrevenue.api;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScientificRevenue {
    private static final String TAG = "ScientificRevenueSDK";
    private static ScientificRevenue instance;

    private Session currentSession;
    private Map<String, PaymentWallAd> currentAds = new LinkedHashMap<>();
    private PaymentWallAdListener adListener;
    private final Map<String, PaymentWallSlot> startedSlots = new HashMap<>();
    private final Map<String, PaymentWallSlot> purchasedSlots = new HashMap<>();
    private final Map<String, Long> balances = new HashMap<>();

    public static synchronized ScientificRevenue getInstance() {
        if (instance == null) {
            instance = new ScientificRevenue();
        }
        return instance;
    }

    public class Session {
        private final String userId;

        Session(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public void pauseSession(boolean flush) {
            Log.i(TAG, "pauseSession " + userId + " flush " + flush);
        }

        public void resumeSession() {
            Log.i(TAG, "resumeSession " + userId);
        }

        public void stopSession() {
            Log.i(TAG, "stopSession " + userId);
            if (currentSession == this) {
                currentSession = null;
            }
        }

        public void sendMessage(String key, String message) {
            Log.i(TAG, "sendMessage " + userId + " " + key + ": " + message);
        }
    }

    public void startSession(Activity activity, String userId, ConfigurationBuilder configuration) {
        Log.i(TAG, "startSession " + userId);
        currentSession = new Session(userId);
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public void setPaymentWallAdListener(PaymentWallAdListener listener) {
        adListener = listener;
    }

    /** The server's part: the ads it sends, keyed by payment wall key; the ad listener is told. */
    public void receiveAdsFromServer(PaymentWallAd... ads) {
        Map<String, PaymentWallAd> received = new LinkedHashMap<>();
        for (PaymentWallAd ad : ads) {
            received.put(ad.getPaymentWallKey(), ad);
        }
        currentAds = received;
        if (adListener != null) {
            adListener.onPaymentWallAdsChanged();
        }
    }

    public Map<String, PaymentWallAd> getCurrentAds() {
        return new LinkedHashMap<>(currentAds);
    }

    public PaymentWallSlot[] getPaymentWallSlots(PaymentWallAd ad) {
        return ad == null ? new PaymentWallSlot[0] : ad.slots.toArray(new PaymentWallSlot[0]);
    }

    /** The cheapest slot of the ad in that currency that gives at least amount, or null. */
    public PaymentWallSlot getMinimumSlot(PaymentWallAd ad, String currency, long amount) {
        PaymentWallSlot minimum = null;
        for (PaymentWallSlot slot : getPaymentWallSlots(ad)) {
            if (slot.getCurrency().equals(currency) && slot.getAmount() >= amount
                    && (minimum == null || slot.getPriceMicros() < minimum.getPriceMicros())) {
                minimum = slot;
            }
        }
        return minimum;
    }

    public void notifyPaymentWallDisplayed(PaymentWallAd ad, String paymentWallContext) {
        Log.i(TAG, "notifyPaymentWallDisplayed " + ad + " in " + paymentWallContext);
    }

    public SignedPaymentWall notifyPurchaseStarted(String sku, PaymentWallAd ad) {
        for (PaymentWallSlot slot : getPaymentWallSlots(ad)) {
            if (slot.getSku().equals(sku)) {
                startedSlots.put(sku, slot);
                return new SignedPaymentWall(ad, sku);
            }
        }
        return null;
    }

    public void notifyPurchaseSucceded(String sku, String priceCurrencyCode, long priceAmountMicros,
            String purchaseData, String signature) {
        PaymentWallSlot slot = startedSlots.remove(sku);
        if (slot != null) {
            purchasedSlots.put(sku, slot);
        }
        Log.i(TAG, "notifyPurchaseSucceded " + sku + " " + priceAmountMicros + " " + priceCurrencyCode);
    }

    public PaymentWallSlot getPurchasedSlot(String sku) {
        return purchasedSlots.get(sku);
    }

    public void notifyPurchaseAborted(String sku) {
        startedSlots.remove(sku);
        Log.i(TAG, "notifyPurchaseAborted " + sku);
    }

    public void notifyBalance(String referenceCode, long amount) {
        balances.put(referenceCode, amount);
        Log.i(TAG, "notifyBalance " + referenceCode + " = " + amount);
    }

    public void notifyBalanceIncrease(String referenceCode, long amount, BalanceIncreaseReason reason) {
        long balance = balances.getOrDefault(referenceCode, 0L) + amount;
        balances.put(referenceCode, balance);
        Log.i(TAG, "notifyBalanceIncrease " + referenceCode + " +" + amount + " " + reason + " = " + balance);
    }

    public void notifyBalanceDecrease(String referenceCode, long amount, BalanceDecreaseReason reason,
            String itemName) {
        long balance = balances.getOrDefault(referenceCode, 0L) - amount;
        balances.put(referenceCode, balance);
        Log.i(TAG, "notifyBalanceDecrease " + referenceCode + " -" + amount + " " + reason + " for " + itemName
                + " = " + balance);
    }
}
