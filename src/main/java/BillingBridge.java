/*
 * Looks up the Google Play billing country for a Unity game and passes it to a Unity object. A
 * lazily created singleton builds a BillingClient in init, connects asynchronously, and on a good
 * setup asks for the billing config. On success it sends the country code to Unity; when setup,
 * reconnects or the config query fail, it sends an empty code flagged as fallback. getCountryCode
 * returns the cached code, or else blocks for up to two seconds on a fresh query. Callbacks share
 * the cached code, the initialized flag and the reconnect counter, and init must run before any
 * query can succeed.
 */
import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * BillingBridge - Provides native Android access to Google Play Billing
 */
public class BillingBridge {
    private static final String TAG = "BillingBridge";
    private static final String UNITY_CALLBACK_OBJECT = "GooglePlayBillingWrapper";
    private static final String UNITY_CALLBACK_METHOD = "OnBillingCountryReceived";
    /**
     * Caps the retries made after disconnects; a successful setup resets the counter to zero.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    
    private static BillingBridge instance;
    private BillingClient billingClient;
    private Activity activity;
    /**
     * An empty string means no country is known yet, and getCountryCode then queries again.
     */
    private String cachedCountryCode = "";
    /**
     * Becomes true only once a non-empty country arrives, so a later init call after a failure or
     * disconnect repeats the whole setup.
     */
    private boolean isInitialized = false;
    private int reconnectAttempts = 0;
    
    private BillingBridge() {}
    
    /**
     * The second null check inside the lock keeps two racing threads from each creating an
     * instance.
     */
    public static BillingBridge getInstance() {
        if (instance == null) {
            synchronized (BillingBridge.class) {
                if (instance == null) {
                    instance = new BillingBridge();
                }
            }
        }
        return instance;
    }
    
    public static void initialize(Activity activity) {
        getInstance().init(activity);
    }
    
    public void init(Activity activity) {
        if (isInitialized) {
            Log.d(TAG, "BillingBridge already initialized");
            return;
        }
        
        this.activity = activity;
        
        try {
            // Purchase updates are only logged; nothing here acts on them.
            PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
                Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
            };
            
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();
            
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .build();
            
            // Returns at once; the outcome arrives later through the state listener.
            startConnection();
            
        } catch (Exception e) {
            Log.e(TAG, "Error initializing billing client: " + e.getMessage(), e);
            useFallbackCountry();
        }
    }
    
    private void startConnection() {
        if (billingClient == null) {
            Log.e(TAG, "BillingClient is null, cannot start connection");
            useFallbackCountry();
            return;
        }
        
        // Disconnect example: the first three disconnects raise the counter to 1, 2 and 3 and each
        // reconnects; a fourth, with the counter at 3, sends the fallback instead.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing setup finished successfully");
                    reconnectAttempts = 0;
                    getBillingConfigCountry();
                } else {
                    Log.e(TAG, "Billing setup failed: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                    useFallbackCountry();
                }
            }
            
            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
                // Clearing the flag lets a later init call build the client again.
                isInitialized = false;
                if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    reconnectAttempts++;
                    Log.w(TAG, "Attempting reconnect (" + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")");
                    startConnection();
                } else {
                    Log.e(TAG, "Max reconnect attempts reached, using fallback");
                    useFallbackCountry();
                }
            }
        });
    }
    
    private void getBillingConfigCountry() {
        // Guards calls made when the client was destroyed or never connected, and answers Unity
        // with the fallback rather than leaving it waiting.
        if (billingClient == null || !billingClient.isReady()) {
            Log.e(TAG, "BillingClient not ready");
            useFallbackCountry();
            return;
        }
        
        try {
            GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
            
            billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
                // An OK code with a null config or an empty country is still treated as a failure
                // and sent as fallback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    String countryCode = billingConfig.getCountryCode();
                    if (countryCode != null && !countryCode.isEmpty()) {
                        Log.d(TAG, "Successfully retrieved country code: " + countryCode);
                        cachedCountryCode = countryCode;
                        isInitialized = true;
                        sendCountryToUnity(countryCode, false);
                    } else {
                        Log.w(TAG, "Country code is null or empty from BillingConfig");
                        useFallbackCountry();
                    }
                } else {
                    Log.e(TAG, "Failed to get billing config: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                    useFallbackCountry();
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting billing config: " + e.getMessage(), e);
            useFallbackCountry();
        }
    }
    
    private void useFallbackCountry() {
        Log.w(TAG, "BillingClient unavailable, sending empty country code");
        // The Unity message here is "|true": an empty code followed by the fallback flag.
        sendCountryToUnity("", true);  // isFallback = true, let Unity handle fallback
    }
    
    private void sendCountryToUnity(String countryCode, boolean isFallback) {
        // Without an activity no message reaches Unity at all, and only a log line records it.
        if (activity != null) {
            // UnitySendMessage is called on the UI thread whatever thread the billing callback ran
            // on.
            activity.runOnUiThread(() -> {
                try {
                    // Joins the code and flag with a pipe, for example "US|false" on success.
                    String message = countryCode + "|" + isFallback;
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_CALLBACK_METHOD, message);
                    Log.d(TAG, "Sent country code to Unity: " + message);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending message to Unity: " + e.getMessage(), e);
                }
            });
        } else {
            Log.e(TAG, "Activity is null, cannot send message to Unity");
        }
    }
    
    public String getCountryCode() {
        // A code cached by the startup query or an earlier call returns at once without touching
        // the client.
        if (cachedCountryCode != null && !cachedCountryCode.isEmpty()) {
            Log.d(TAG, "Returning cached country code: " + cachedCountryCode);
            return cachedCountryCode;
        }
        
        if (billingClient != null && billingClient.isReady()) {
            // A one-slot array lets the callback pass back a value, since a lambda may only
            // capture effectively final locals.
            final String[] countryCodeHolder = {""};
            final CountDownLatch latch = new CountDownLatch(1);
            
            try {
                GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
                
                billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                        String code = billingConfig.getCountryCode();
                        if (code != null && !code.isEmpty()) {
                            cachedCountryCode = code;
                            countryCodeHolder[0] = code;
                        }
                    }
                    // Counts down on every outcome, so the wait ends as soon as any answer
                    // arrives.
                    latch.countDown();
                });
                
                // The timeout result is ignored: after two seconds with no answer the holder is
                // still empty and "" is returned, though a late callback still fills the cache for
                // the next call.
                latch.await(2, TimeUnit.SECONDS);
                
                return countryCodeHolder[0];
                
            } catch (Exception e) {
                Log.e(TAG, "Error in getCountryCode: " + e.getMessage(), e);
                // An exception, including an interrupt during the wait, also yields the empty
                // string.
                return "";
            }
        }
        
        Log.w(TAG, "BillingClient not ready, returning empty");
        return "";
    }
    
    /**
     * Reports only the client's connection state, not whether a country has been received.
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }
    
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            // Dropping the client makes later getCountryCode calls return only a cached code, and
            // the cleared flag lets init build a new client.
            billingClient = null;
        }
        isInitialized = false;
        Log.d(TAG, "BillingBridge destroyed");
    }
}
