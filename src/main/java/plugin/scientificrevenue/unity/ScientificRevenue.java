/*
 * Connects a Unity game to the revenue SDK through one lazily created adapter instance. On the
 * first getInstance call, the constructor captures Unity's current activity and saves plugin, SDK
 * and game version details to private preferences. It then creates purchase, character-profile and
 * user-profile wrappers and fetches the SDK's own singleton. Most methods forward to that
 * singleton. Ad and slot calls first turn a string key into a PaymentWallAd through the purchase
 * wrapper's per-user ad cache, which this class fills only in getCurrentAds. Calls that read the
 * current session's user id expect a session started through startSession.
 */
package plugin.scientificrevenue.unity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;

import com.scientificrevenue.api.BalanceDecreaseReason;
import com.scientificrevenue.api.BalanceIncreaseReason;
import com.scientificrevenue.api.ConfigurationBuilder;
import com.scientificrevenue.api.PaymentWallAd;
import com.scientificrevenue.api.PaymentWallSlot;
import com.scientificrevenue.api.SignedPaymentWall;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.Map;

public class ScientificRevenue {

  /**
   * The fully qualified class name, used as the tag for every SRLog call in this class.
   */
  private static final String TAG = ScientificRevenue.class.getName();

  //an instance of the adapter class, as the class is used  statically by unity
  private static ScientificRevenue sAdapter = null;

  public ScientificRevenuePurchase purchaseWrapper;
  public ScientificRevenueCharacterProfile characterProfileWrapper;
  public ScientificRevenueUserProfile userProfileWrapper;
  /**
   * The SDK singleton. Session, ad, purchase and balance calls below are all forwarded to it.
   */
  public com.scientificrevenue.api.ScientificRevenue minimalSingleton;

  //initialisation parameters
  private ConfigurationBuilder configurationBuilder;
  /**
   * Set by setDebugMode at the same time as SRLog's debug flag.
   */
  private boolean isDebugMode;

  /**
   * The private preferences file written by the constructor and by setGameEngineVersion.
   */
  private final String PREFS_NAME = "PluginPrefs";
  private Activity sActivity = null;
  private Context sContext = null;
  /**
   * While this is null, runOnGLThread runs callbacks straight away on the caller's thread.
   */
  private GLSurfaceView sGLSurfaceView = null;

  // ===========================================================
  // Constructors
  // ===========================================================
  private ScientificRevenue() {
    SRLog.d(TAG, "ScientificRevenue Plugin Constructor");

    if (sAdapter != null) {
      SRLog.e(TAG, "ScientificRevenue Already Constructed");
    } else {

      // sContext is the same activity object. A null activity would fail at the package lookup
      // just below, so getInstance must come after Unity has set its current activity.
      sActivity = UnityPlayer.currentActivity;
      sContext = sActivity;
      String gameVersionName;
      // If the package lookup fails, the log records it and the value becomes "UNKNOWN" rather
      // than stopping construction.
      try {
        gameVersionName = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        SRLog.e(TAG, e.getMessage());
        gameVersionName = "UNKNOWN";
      }

      String gameVersionCode;
      try {
        // versionCode is an int, so it is turned into a string to be stored like the other values,
        // again with "UNKNOWN" as the fallback.
        gameVersionCode =
            Integer.toString(sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode);
      } catch (PackageManager.NameNotFoundException e) {
        SRLog.e(TAG, e.getMessage());
        gameVersionCode = "UNKNOWN";
      }

      // The metadata is rewritten every time the plugin is constructed. gameEngineVersion starts
      // as "UNKNOWN" until setGameEngineVersion replaces it.
      SharedPreferences pluginPrefs = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor pluginPrefsEditor = pluginPrefs.edit();
      pluginPrefsEditor.putString("pluginVersion", getPluginVersion());
      pluginPrefsEditor.putString("sdkVersion", getSDKVersion());
      pluginPrefsEditor.putString("gameEngineName", "unity");
      pluginPrefsEditor.putString("gameEngineVersion", "UNKNOWN");
      pluginPrefsEditor.putString("gameVersionName", gameVersionName);
      pluginPrefsEditor.putString("gameVersionCode", gameVersionCode);
      pluginPrefsEditor.putString("gamePackageName", sContext.getPackageName());
      pluginPrefsEditor.putString("gameOS", "android");
      // commit writes synchronously, so the values are stored before the wrappers and SDK instance
      // are created.
      pluginPrefsEditor.commit();
      
      purchaseWrapper = new ScientificRevenuePurchase();
      characterProfileWrapper = new ScientificRevenueCharacterProfile();
      userProfileWrapper = new ScientificRevenueUserProfile();
      minimalSingleton = com.scientificrevenue.api.ScientificRevenue.getInstance();
    }
  }

  // ===========================================================
  // Getter & Setter
  // ===========================================================

  public static ScientificRevenue getInstance() {
    // The first call builds the adapter, and every later call returns that same object.
    if (sAdapter == null) {
      sAdapter = new ScientificRevenue();
    }
    return sAdapter;
  }

  public Activity getActivity() {
    if (sActivity == null) {
      SRLog.d(TAG, "getActivity got null sActivity");
    } else {
      SRLog.d(TAG, "getActivity got OK sActivity");
    }
    return sActivity;
  }

  /**
   * Turns SRLog output on or off for the whole plugin, then logs through it.
   */
  public void setDebugMode(boolean debug) {
    this.isDebugMode = debug;
    SRLog.setDebug(debug);
    SRLog.d(TAG, "ScientificRevenue setDebugMode");
  }

  public String getSDKVersion() {
    return "1.4.4";
  }

  public String getPluginVersion() {
    return "4.2";
  }

  /**
   * Overwrites the "UNKNOWN" placeholder. It uses sContext, which the constructor sets.
   */
  public void setGameEngineVersion(String version) {
    SharedPreferences pluginPrefs = sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor pluginPrefsEditor = pluginPrefs.edit();
    pluginPrefsEditor.putString("gameEngineVersion", version);
    pluginPrefsEditor.commit();
  }

  /**
   * Queues the runnable on the GL thread when a surface view is held. Otherwise it runs the
   * runnable right away, before this method returns.
   */
  public void runOnGLThread(Runnable runnable) {
    if (sGLSurfaceView != null) {
      sGLSurfaceView.queueEvent(runnable);
    } else {
      SRLog.d(TAG, "call back invoked on main thread");
      runnable.run();
    }
  }

  /**
   * Uses the activity captured at construction, not whatever activity is current now.
   */
  public void startSession(String userId, ConfigurationBuilder configurationBuilder) {
    SRLog.d(TAG, "ScientificRevenueBridge startingSession for user " + userId);
    minimalSingleton.startSession(sActivity, userId, configurationBuilder);
  }

  /**
   * Each of the three session controls does nothing when no session exists.
   */
  public void pauseSession() {
    SRLog.d(TAG, "ScientificRevenueBridge pauseSession");
    if (minimalSingleton.getCurrentSession() != null) {
      minimalSingleton.getCurrentSession().pauseSession(true);
    }
  }

  public void resumeSession() {
    SRLog.d(TAG, "ScientificRevenueBridge resumeSession");
    if (minimalSingleton.getCurrentSession() != null) {
      minimalSingleton.getCurrentSession().resumeSession();
    }
  }

  public void stopSession() {
    SRLog.d(TAG, "ScientificRevenueBridge stoppingSession");
    if (minimalSingleton.getCurrentSession() != null) {
      minimalSingleton.getCurrentSession().stopSession();
    }
  }

  /**
   * Pushes the ad map into the purchase wrapper's cache for the current user before converting it,
   * so key-based lookups in this class can find these ads. The array is sized to the map and
   * filled in its iteration order, so 3 ads give indexes 0 to 2. The event's first argument is
   * always an empty string.
   */
  SRPaymentWallAdEvent[] getCurrentAds() {
    SRLog.d(TAG,
        "ScientificRevenueBridge getting current ads for user " + minimalSingleton.getCurrentSession().getUserId());

    Map<String, PaymentWallAd> currentAdsMap = minimalSingleton.getCurrentAds();
    ScientificRevenue.getInstance().purchaseWrapper.updateAdsMap(minimalSingleton.getCurrentSession().getUserId(),
        currentAdsMap);
    SRPaymentWallAdEvent[] currentAds = new SRPaymentWallAdEvent[currentAdsMap.size()];
    int i = 0;
    for (Map.Entry<String, PaymentWallAd> entry : currentAdsMap.entrySet()) {
      PaymentWallAd ad = entry.getValue();
      currentAds[i++] =
          new SRPaymentWallAdEvent("", ad.getPaymentWallPackageId(), ad.getPaymentWallKey(), ad.getPaymentWallAdKey(),
              ad.getKind().toString(), ad.getPaymentWallHeading(), ad.getShortTitle(), ad.getLongTitle(),
              ad.getCurrencyTitle(), ad.getCallToAction(), ad.getExtra(), ad.getUrgency().toString());

      SRLog.d(TAG, "Got Ad: " + ad);
    }
    return currentAds;
  }

  /**
   * The listener is stored by the purchase wrapper, not by this class.
   */
  public void setAdListener(PaymentWallAdEventListener paymentWallAdEventListener) {
    SRLog.d(TAG, "ScientificRevenueBridge settingAdListener");
    this.purchaseWrapper.setAdListener(paymentWallAdEventListener);
  }

  public void removeAdListener(PaymentWallAdEventListener paymentWallAdEventListener) {
    SRLog.d(TAG, "ScientificRevenueBridge removingAdListener");
    this.purchaseWrapper.removePaymentWallAdListener(paymentWallAdEventListener);
  }

  /**
   * A null key returns null rather than an empty array. Any other key is resolved against the
   * cached ads for the current user, and each slot the SDK returns is wrapped in order, with a
   * null slot becoming a null entry.
   */
  public SRPaymentWallSlotWrapper[] getPaymentWallSlots(String key) {
    SRPaymentWallSlotWrapper[] slotWraperArray;
    if (key == null) {
      SRLog.e(TAG, "getPaymentWallSlots called with null key");
      slotWraperArray = null;
    } else {
      SRLog.d(
          TAG,
          "ScientificRevenueBridge getPaymentWallSlots for " + key + " and user "
              + minimalSingleton.getCurrentSession().getUserId());
      PaymentWallAd selectedAd =
          ScientificRevenue.getInstance().purchaseWrapper.getAdWithKey(minimalSingleton.getCurrentSession()
              .getUserId(), key);
      PaymentWallSlot[] slotArray = minimalSingleton.getPaymentWallSlots(selectedAd);
      slotWraperArray = new SRPaymentWallSlotWrapper[slotArray.length];
      int i = 0;
      for (PaymentWallSlot slot : slotArray) {
        slotWraperArray[i] = wrapPaymentWallSlot(slot);
        SRLog.d(TAG, "Got Slot: " + slotWraperArray[i]);
        i++;
      }
    }
    return slotWraperArray;
  }

  /**
   * Returns null when the SDK has no slot for this sku.
   */
  public SRPaymentWallSlotWrapper getPurchasedSlot(String sku) {
    PaymentWallSlot purchasedSlot = minimalSingleton.getPurchasedSlot(sku);
    return wrapPaymentWallSlot(purchasedSlot);
  }

  /**
   * Forwards to the SDK only when the key matches a cached ad for the current user, and logs an
   * error otherwise.
   */
  public void notifyPaymentWallDisplayed(String key, String paymentWallContext) {
    if (key == null) {
      SRLog.e(TAG, "notifyPaymentWallDisplayed called with null key");
    } else {
      SRLog.d(
          TAG,
          "ScientificRevenueBridge notifyPaymentWallDisplayed with key " + key + " and user "
              + minimalSingleton.getCurrentSession().getUserId());
      PaymentWallAd selectedAd =
          ScientificRevenue.getInstance().purchaseWrapper.getAdWithKey(minimalSingleton.getCurrentSession()
              .getUserId(), key);
      if (selectedAd == null) {
        SRLog.e(TAG,
            "notifyPaymentWallDisplayed no ad with key " + key + " found for user "
                + minimalSingleton.getCurrentSession().getUserId());
      } else {
        minimalSingleton.notifyPaymentWallDisplayed(selectedAd, paymentWallContext);
      }
    }
  }

  /**
   * Returns null when the key or sku is null, or when no cached ad matches both. The SDK is called
   * only after a match.
   */
  public SignedPaymentWall notifyPurchaseStarted(String sku, String key) {
    SignedPaymentWall paymentWall = null;
    if (key == null) {
      SRLog.e(TAG, "notifyPurchaseStarted called with null key");
    } else if (sku == null) {
      SRLog.e(TAG, "notifyPurchaseStarted called with null sku");
    } else {

      PaymentWallAd selectedAd =
          ScientificRevenue.getInstance().purchaseWrapper.getAdWithKeyAndSKU(minimalSingleton.getCurrentSession()
              .getUserId(), key, sku);
      if (selectedAd != null) {
        SRLog.d(
            TAG,
            "ScientificRevenueBridge notifyPurchaseStarted with sku" + sku + "and key:" + key + " and user "
                + minimalSingleton.getCurrentSession().getUserId());

        paymentWall = minimalSingleton.notifyPurchaseStarted(sku, selectedAd);
      }
    }
    return paymentWall;
  }

  /**
   * priceAmountMicros is the price in millionths of the currency unit, so 0.99 is passed as
   * 990000.
   */
  public void notifyPurchaseSucceded(String sku, String priceCurrencyCode, long priceAmountMicros,
      String googlePurchaseData, String signature) {
    SRLog.d(TAG, "ScientificRevenueBridge notifyPurchaseSucceded with: sku " + sku + " priceCurrencyCode: "
        + priceCurrencyCode + " priceAmountMicros:" + Long.toString(priceAmountMicros));
    minimalSingleton.notifyPurchaseSucceded(sku, priceCurrencyCode, priceAmountMicros, googlePurchaseData, signature);
  }

  /**
   * Forwarded as is, with no null check or logging.
   */
  public void notifyPurchaseAborted(String sku) {
    minimalSingleton.notifyPurchaseAborted(sku);
  }

  /**
   * Reports an absolute balance for the reference code, unlike the increase and decrease calls.
   */
  public void notifyBalance(String referenceCode, long amount) {
    SRLog.d(TAG, "ScientificRevenueBridge notifyBalance: " + Long.toString(amount) + " " + referenceCode);
    minimalSingleton.notifyBalance(referenceCode, amount);
  }

  /**
   * The reason is matched to the enum name after upper-casing with Locale.US, so "gift" becomes
   * "GIFT" whatever the device locale. An unknown name throws IllegalArgumentException and a null
   * reason throws NullPointerException, and both lead to the GIFT call.
   */
  public void notifyBalanceIncrease(String referenceCode, long amount, String reason) {
    SRLog.d(TAG, "ScientificRevenueBridge notifyBalanceIncrease: " + Long.toString(amount) + " " + referenceCode);
    try {
      minimalSingleton.notifyBalanceIncrease(referenceCode, amount,
          BalanceIncreaseReason.valueOf(reason.toUpperCase(Locale.US)));
    } catch (Exception e) {
      SRLog.d(TAG, "No BalanceIncreaseReason such as " + reason + ", using default (GIFT)");
      minimalSingleton.notifyBalanceIncrease(referenceCode, amount, BalanceIncreaseReason.GIFT);
    }
  }

  /**
   * Matches the reason the same way as notifyBalanceIncrease. itemName is passed unchanged on both
   * paths.
   */
  public void notifyBalanceDecrease(String referenceCode, long amount, String reason, String itemName) {
    SRLog.d(TAG, "ScientificRevenueBridge notifyBalanceDecrease: " + Long.toString(amount) + " " + referenceCode + " "
        + itemName);
    try {
      minimalSingleton.notifyBalanceDecrease(referenceCode, amount,
          BalanceDecreaseReason.valueOf(reason.toUpperCase(Locale.US)), itemName);
    } catch (Exception e) {
      SRLog.d(TAG, "No BalanceDecreaseReason such as " + reason + ", using default (GIFT)");
      minimalSingleton.notifyBalanceDecrease(referenceCode, amount, BalanceDecreaseReason.GIFT, itemName);
    }

  }

  /**
   * The key is not checked for null here. The cached ad it resolves to is passed to the SDK along
   * with the currency and amount, and a null result comes back as null.
   */
  public SRPaymentWallSlotWrapper getMinimumSlot(String key, String currency, long amount) {
    PaymentWallAd selectedAd =
        ScientificRevenue.getInstance().purchaseWrapper.getAdWithKey(minimalSingleton.getCurrentSession().getUserId(),
            key);
    PaymentWallSlot minSlot = minimalSingleton.getMinimumSlot(selectedAd, currency, amount);
    return wrapPaymentWallSlot(minSlot);

  }

  /**
   * Needs a current session, since it is read without a null check.
   */
  public void sendMessage(String key, String msg) {
    minimalSingleton.getCurrentSession().sendMessage(key, msg);
  }

  /**
   * Shared by every method that returns a slot: a null slot gives null, and any other slot gets a
   * new wrapper.
   */
  private SRPaymentWallSlotWrapper wrapPaymentWallSlot(PaymentWallSlot slot) {
    SRPaymentWallSlotWrapper wrappedSlot;
    if (slot != null) {
      wrappedSlot = new SRPaymentWallSlotWrapper(slot);
      SRLog.d(TAG, "Got Purchased Slot: " + wrappedSlot);
    } else {
      // no slot
      wrappedSlot = null;
    }
    return wrappedSlot;
  }
}
