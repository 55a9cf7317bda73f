/*
 * Keeps a per-user copy of the ad map and looks ads up by key, optionally also by a slot's SKU. It
 * also passes SDK change callbacks on to the game's listeners. setAdListener registers one shared
 * SDK listener, and removing the last game listener clears it. Each change fetches one array from
 * the same-package ScientificRevenue.getCurrentAds() and passes that same array to every listener.
 */
package plugin.scientificrevenue.unity;

import com.scientificrevenue.api.PaymentWallAd;
import com.scientificrevenue.api.PaymentWallAdListener;
import com.scientificrevenue.api.PaymentWallSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the payment wall ads by user, and hands the game's listeners the current ads whenever the
 * SDK hears of new ones.
 */
public class ScientificRevenuePurchase {

  private static final String TAG = ScientificRevenuePurchase.class.getName();

  private final Map<String, Map<String, PaymentWallAd>> adsByUser = new HashMap<>();
  private final List<PaymentWallAdEventListener> listeners = new ArrayList<>();
  private final PaymentWallAdListener sdkListener = new PaymentWallAdListener() {
    @Override
    public void onPaymentWallAdsChanged() {
      SRPaymentWallAdEvent[] events = ScientificRevenue.getInstance().getCurrentAds();
      // The loop runs over a copy, so a listener that adds or removes itself during the callback
      // does not cause a ConcurrentModificationException.
      for (PaymentWallAdEventListener listener : new ArrayList<>(listeners)) {
        listener.onPaymentWallAdEvents(events);
      }
    }
  };

  public void updateAdsMap(String userId, Map<String, PaymentWallAd> ads) {
    // Storing a copy means later changes to the caller's map do not alter what is stored here. A
    // new call for the same user replaces that user's whole set.
    adsByUser.put(userId, new HashMap<>(ads));
  }

  public PaymentWallAd getAdWithKey(String userId, String key) {
    Map<String, PaymentWallAd> ads = adsByUser.get(userId);
    return ads == null ? null : ads.get(key);
  }

  /** The user's ad under key, only when one of its slots sells sku. */
  public PaymentWallAd getAdWithKeyAndSKU(String userId, String key, String sku) {
    PaymentWallAd ad = getAdWithKey(userId, key);
    if (ad != null) {
      for (PaymentWallSlot slot : com.scientificrevenue.api.ScientificRevenue.getInstance().getPaymentWallSlots(ad)) {
        // Calling equals on sku means a null sku throws, while a slot whose own SKU is null simply
        // does not match.
        if (sku.equals(slot.getSku())) {
          return ad;
        }
      }
    }
    SRLog.d(TAG, "no ad with key " + key + " and sku " + sku + " for user " + userId);
    return null;
  }

  public void setAdListener(PaymentWallAdEventListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
    com.scientificrevenue.api.ScientificRevenue.getInstance().setPaymentWallAdListener(sdkListener);
  }

  public void removePaymentWallAdListener(PaymentWallAdEventListener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty()) {
      com.scientificrevenue.api.ScientificRevenue.getInstance().setPaymentWallAdListener(null);
    }
  }
}
