/*
 * Connects a Unity caller to Android's Credential Manager for Google sign-in. The caller builds it
 * with an Activity, stores the web client id through configure, sets an AuthResultCallback, and
 * then calls signIn for the interactive flow or signInSilently for accounts already authorized for
 * this app. Both methods send a single-option GetCredentialRequest through getCredentialAsync. A
 * successful response goes to handleCredentialResponse, which unpacks a Google ID token
 * credential. When a callback is set, the failure paths in this class report code 12 with every
 * string null, and results reach it through runOnUiThread. signOut clears the web client id, so
 * configure must run again before the next sign-in.
 */
package com.google.unity.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Java class that provides Credential Manager API interface for Unity
 */
public class CredentialManagerPlugin {
    
    /**
     * Log tag used only by logDebug.
     */
    private static final String TAG = "CredentialManagerPlugin";
    
    private final Activity activity;
    /**
     * Created once in the constructor from the Activity and reused by both sign-in methods.
     */
    private CredentialManager credentialManager;
    
    /**
     * Used as the client id in both sign-in requests; set by configure and reset to null by
     * signOut.
     */
    private String webClientId;
    private boolean requestAuthCode;
    private boolean requestEmail;
    private boolean requestIdToken;
    private String[] additionalScopes;
    private String accountName;
    /**
     * Static, so all instances share one flag, and enableDebugLogging on any instance affects
     * logging for every instance.
     */
    private static boolean debugLogEnabled = false; // Disabled by default
    
    // Callback interface for Unity
    public interface AuthResultCallback {
        /**
         * Result code 0 means success and 12 means failure. On failure every string is null. On
         * success authCode is null and userId holds the token's sub claim, or the email when no
         * subject could be parsed.
         */
        void onResult(int resultCode, String displayName, String email, String idToken, 
                     String authCode, String givenName, String familyName, 
                     String profilePicUrl, String userId);
    }
    
    /**
     * If this is null, results are dropped and only logged when debug logging is on.
     */
    private AuthResultCallback authCallback;
    
    public void setAuthCallback(AuthResultCallback callback) {
        this.authCallback = callback;
    }
    
    public AuthResultCallback getAuthCallback() {
        return this.authCallback;
    }
    
    public CredentialManagerPlugin(Activity activity) {
        this.activity = activity;
        this.credentialManager = CredentialManager.create(activity);
        logDebug("CredentialManagerPlugin created");
    }
    
    /**
     * Always returns true and does no validation; null or empty values are stored as given.
     */
    public boolean configure(String webClientId, boolean requestAuthCode, boolean requestEmail, 
                           boolean requestIdToken, String[] additionalScopes, String accountName) {
        this.webClientId = webClientId;
        this.requestAuthCode = requestAuthCode;
        this.requestEmail = requestEmail;
        this.requestIdToken = requestIdToken;
        this.additionalScopes = additionalScopes;
        this.accountName = accountName;
        
        logDebug("CredentialManagerPlugin configured with webClientId: " + webClientId);
        return true;
    }
    
    public void enableDebugLogging(boolean enabled) {
        debugLogEnabled = enabled;
        // The message is logged after the flag changes, so turning logging on logs this line and
        // turning it off logs nothing.
        logDebug("Debug logging " + (enabled ? "enabled" : "disabled"));
    }
    
    private static void logDebug(String message) {
        if (debugLogEnabled) {
            Log.d(TAG, message);
        }
    }
    
    public void signIn() {
        logDebug("signIn called");
        // Each command gets a new Handler on the main looper, so the onResult and onError
        // callbacks below run on the main thread.
        Executor executor = command -> new Handler(Looper.getMainLooper()).post(command);
        
        try {
            // Create GetSignInWithGoogleOption
            GetSignInWithGoogleOption signInWithGoogleOption = 
                new GetSignInWithGoogleOption.Builder(this.webClientId).build();
            
            // Asks only for the Sign in with Google button flow, built from the configured client
            // id.
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();
            
            // With a null cancellation signal, this request cannot be cancelled from this class
            // once it starts.
            credentialManager.getCredentialAsync(
                this.activity,
                request,
                null, // CancellationSignal
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleCredentialResponse(result);
                    }
                    
                    @Override
                    public void onError(GetCredentialException e) {
                        logDebug("Error getting credential: " + e.getMessage());
                        if (authCallback != null) {
                            // runOnUiThread runs the callback at once when already on the UI
                            // thread and posts it otherwise, so Unity always gets it on the UI
                            // thread.
                            activity.runOnUiThread(() -> 
                                authCallback.onResult(12, null, null, null, null, null, null, null, null)
                            );
                        }
                    }
                });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while building or sending the request; these
            // are reported with the same code 12 as asynchronous errors.
            logDebug("Exception during signIn: " + e.getMessage());
            if (authCallback != null) {
                activity.runOnUiThread(() -> 
                    authCallback.onResult(12, null, null, null, null, null, null, null, null)
                );
            }
        }
    }
    
    public void signInSilently() {
        logDebug("signInSilently called");
        
        Executor executor = command -> new Handler(Looper.getMainLooper()).post(command);
        
        try {
            // Create GetGoogleIdOption: only accounts already authorized for this app, chosen
            // without the account picker
            GetGoogleIdOption googleIdOption = 
                new GetGoogleIdOption.Builder()
                    .setServerClientId(this.webClientId)
                    .setFilterByAuthorizedAccounts(true)
                    .setAutoSelectEnabled(true)
                    .build();
            
            // Unlike signIn, this uses GetGoogleIdOption, so the request can finish without the
            // user picking an account.
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
            
            credentialManager.getCredentialAsync(
                this.activity,
                request,
                null, // CancellationSignal
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleCredentialResponse(result);
                    }
                    
                    @Override
                    public void onError(GetCredentialException e) {
                        // Failures here include the case where no authorized account is available;
                        // Unity sees the same code 12 as for other errors.
                        logDebug("Error getting credential silently: " + e.getMessage());
                        if (authCallback != null) {
                            activity.runOnUiThread(() -> 
                                authCallback.onResult(12, null, null, null, null, null, null, null, null)
                            );
                        }
                    }
                });
        } catch (Exception e) {
            logDebug("Exception during signInSilently: " + e.getMessage());
            if (authCallback != null) {
                activity.runOnUiThread(() -> 
                    authCallback.onResult(12, null, null, null, null, null, null, null, null)
                );
            }
        }
    }
    
    /**
     * Accepts only a CustomCredential whose type is the Google ID token type. Every other branch,
     * including a parsing exception, reports code 12 when a callback is set.
     */
    private void handleCredentialResponse(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            
            if (customCredential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                try {
                    // createFrom reads the credential's data Bundle and may throw; such an
                    // exception is caught below and reported as a failure.
                    GoogleIdTokenCredential googleIdTokenCredential = 
                        GoogleIdTokenCredential.createFrom(customCredential.getData());
                    
                    String displayName = googleIdTokenCredential.getDisplayName();
                    // The credential id is passed to Unity in the email slot and is also the
                    // fallback user id.
                    String email = googleIdTokenCredential.getId();
                    String idToken = googleIdTokenCredential.getIdToken();
                    String givenName = googleIdTokenCredential.getGivenName();
                    String familyName = googleIdTokenCredential.getFamilyName();
                    // The profile picture Uri is converted to a String, or stays null when absent.
                    String profilePictureUri = googleIdTokenCredential.getProfilePictureUri() != null ? 
                        googleIdTokenCredential.getProfilePictureUri().toString() : null;
                    
                    // Parse the ID token to extract the subject (sub claim).
                    String subject = parseSubjectFromIdToken(idToken);
                    // A null or empty subject falls back to the email, so userId is non-null
                    // whenever the credential id is non-null.
                    if (subject != null && !subject.isEmpty()) {
                        logDebug("Successfully extracted subject from ID token");
                    } else {
                        logDebug("Failed to extract subject from ID token, using email as fallback");
                        subject = email; // Fallback to email
                    }
                    
                    logDebug("Google ID token credential successfully processed");
                    
                    if (authCallback != null) {
                        // Copied into an effectively final local because subject is reassigned
                        // above and the lambda cannot capture it.
                        final String finalSubject = subject; // For lambda
                        activity.runOnUiThread(() -> 
                            authCallback.onResult(0, // Success
                                displayName, email, idToken, null, // authCode is null
                                givenName, familyName, profilePictureUri,
                                finalSubject) // userId field in our interface contains the subject
                        );
                    }
                } catch (Exception e) {
                    logDebug("Error processing Google ID token: " + e.getMessage());
                    if (authCallback != null) {
                        activity.runOnUiThread(() -> 
                            authCallback.onResult(12, null, null, null, null, null, null, null, null)
                        );
                    }
                }
            } else {
                logDebug("Unexpected credential type: " + customCredential.getType());
                if (authCallback != null) {
                    activity.runOnUiThread(() -> 
                        authCallback.onResult(12, null, null, null, null, null, null, null, null)
                    );
                }
            }
        } else {
            logDebug("Received non-custom credential");
            if (authCallback != null) {
                activity.runOnUiThread(() -> 
                    authCallback.onResult(12, null, null, null, null, null, null, null, null)
                );
            }
        }
    }
    
    /**
     * Only the local field is cleared and no callback fires; the Credential Manager is not called.
     */
    public void signOut() {
        logDebug("signOut called");
        // Reset internal state
        this.webClientId = null;
        
        // Only log the local signout; the callback is not invoked
        if (authCallback != null) {
            logDebug("Local signout completed");
        }
    }
    
    /**
     * Does the same as signOut.
     */
    public void disconnect() {
        signOut();
    }
    
    /**
     * Helper method to parse the subject (sub) claim from a JWT ID token
     * @param idToken The JWT ID token string
     * @return The subject (sub) claim if found, null otherwise
     */
    private String parseSubjectFromIdToken(String idToken) {
        // Returns null for a missing token, which makes handleCredentialResponse fall back to the
        // email.
        if (idToken == null || idToken.isEmpty()) {
            return null;
        }
        
        try {
            // JWT tokens have three parts separated by dots: header.payload.signature
            String[] parts = idToken.split("\\.");
            // The payload is the second dot-separated segment, so at least two segments are
            // needed.
            if (parts.length < 2) {
                return null;
            }
            
            // The payload is the second part (index 1), Base64 encoded
            String paddedPayload = parts[1];
            // Add padding if necessary
            while (paddedPayload.length() % 4 != 0) {
                // Pads to a multiple of four before decoding. For example, a 10-character segment
                // gives 10 % 4 = 2, so two "=" are appended to make 12.
                paddedPayload += "=";
            }
            
            // Decode the Base64 payload
            byte[] decodedBytes = Base64.decode(paddedPayload, Base64.URL_SAFE);
            // The decoded payload is treated as UTF-8 JSON text.
            String payload = new String(decodedBytes, "UTF-8");
            
            // Simple JSON parsing to extract the "sub" field
            int subIndex = payload.indexOf("\"sub\"");
            // The payload is searched as plain text, not parsed as JSON. For {"sub":"123"} the
            // quoted key starts at index 1.
            if (subIndex == -1) {
                return null;
            }
            
            // Find the value part after ":"
            int colonIndex = payload.indexOf(":", subIndex);
            // Continuing the example, the colon is at index 6.
            if (colonIndex == -1) {
                return null;
            }
            
            // Find the opening quote for the value
            int valueStart = payload.indexOf("\"", colonIndex);
            // The opening quote of the value is at index 7.
            if (valueStart == -1) {
                return null;
            }
            
            // Find the closing quote for the value
            int valueEnd = payload.indexOf("\"", valueStart + 1);
            // The closing quote is at index 11, so substring(8, 11) gives "123".
            if (valueEnd == -1) {
                return null;
            }
            
            // Extract the subject value
            return payload.substring(valueStart + 1, valueEnd);
        } catch (Exception e) {
            // Any decoding or charset failure returns null, which makes the caller use the email
            // as the subject.
            logDebug("Error parsing JWT token: " + e.getMessage());
            return null;
        }
    }
}
