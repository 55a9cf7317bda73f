/*
 * Robolectric tests of CredentialManagerPlugin's sign-in flows. setUp builds the plugin on the
 * game activity, records every auth callback as a nine-element list, and configures a server
 * client id. Each test sets the provider's answer with answerWith, runs a sign-in, drains the main
 * looper, and checks the single result. Position 0 is the result code, 3 the id token and 8 the
 * user id. Each failure checked here gives code 12 with every other field null.
 */
package com.google.unity.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerPluginTest {
    private CredentialManagerPlugin plugin;
    private final List<List<Object>> results = new ArrayList<>();

    @Before
    public void setUp() {
        // No platform credential service here (Robolectric has no shadow of it): the library then
        // loads the provider that the manifest names, the sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Activity activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
        plugin = new CredentialManagerPlugin(activity);
        // The list keeps the callback's parameter order: code, display name, email, id token, auth
        // code, given name, family name, picture, user id.
        plugin.setAuthCallback((code, displayName, email, idToken, authCode, givenName, familyName, picture, userId) ->
                results.add(Arrays.asList(code, displayName, email, idToken, authCode, givenName, familyName, picture, userId)));
        plugin.configure("web-client.apps.example.com", false, true, true, new String[0], null);
    }

    @After
    public void tearDown() {
        // answerWith is static, so it is cleared here, and debug logging is turned off, so neither
        // setting carries into the next test.
        CredentialProviderPlayServicesImpl.answerWith(null);
        plugin.enableDebugLogging(false);
    }

    private static String jwt(String payload) {
        // JWT segments are URL-safe base64 with no padding. NO_WRAP is needed because
        // encodeToString would otherwise break long output with newlines.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    private static GoogleIdTokenCredential google(String idToken) {
        return new GoogleIdTokenCredential.Builder().setId("ada@mansion.example").setIdToken(idToken)
                .setDisplayName("Ada Lovelace").setGivenName("Ada").setFamilyName("Lovelace")
                .setProfilePictureUri(Uri.parse("https://mansion.example/ada.png")).build();
    }

    /**
     * Old results are cleared first. After the looper drains, exactly one callback is required, so
     * a flow that calls back twice or never fails here.
     */
    private List<Object> signIn(boolean silently) {
        results.clear();
        if (silently) {
            plugin.signInSilently();
        } else {
            plugin.signIn();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static final List<Object> FAILED = Arrays.asList(12, null, null, null, null, null, null, null, null);

    @Test
    public void googleIdTokenSignsTheUserIn() {
        String token = jwt("{\"iss\":\"https://accounts.google.com\",\"sub\":\"1098765\"}");
        CredentialProviderPlayServicesImpl.answerWith(google(token));

        // The user id comes from the token's sub claim and the email from the credential's id; the
        // auth code stays null.
        assertEquals(Arrays.asList(0, "Ada Lovelace", "ada@mansion.example", token, null, "Ada", "Lovelace",
                "https://mansion.example/ada.png", "1098765"), signIn(false));
    }

    @Test
    public void silentSignInAsksOnlyForAnAuthorizedAccountWithoutThePicker() {
        CredentialProviderPlayServicesImpl.answerWith(google(jwt("{\"sub\":\"1098765\"}")));
        assertEquals(0, signIn(true).get(0));

        // lastRequest shows what the plugin asked for, here a single Google ID option carrying the
        // configured client id.
        List<CredentialOption> options = CredentialProviderPlayServicesImpl.lastRequest().getCredentialOptions();
        assertEquals(1, options.size());
        assertTrue(options.get(0) instanceof GetGoogleIdOption);
        GetGoogleIdOption option = (GetGoogleIdOption) options.get(0);
        assertEquals("web-client.apps.example.com", option.getServerClientId());
        // Silent sign-in limits the request to accounts already authorized and lets the provider
        // pick one without showing a chooser.
        assertTrue(option.getFilterByAuthorizedAccounts());
        assertTrue(option.getAutoSelectEnabled());
    }

    @Test
    public void tokenWithoutASubjectFallsBackToTheEmail() {
        CredentialProviderPlayServicesImpl.answerWith(google(jwt("{\"email\":\"ada@mansion.example\"}")));
        // With no sub in the payload, the user id falls back to the email.
        assertEquals("ada@mansion.example", signIn(true).get(8));
        // A token that does not split into a JWT also falls back to the email instead of failing
        // the sign-in.
        CredentialProviderPlayServicesImpl.answerWith(google("not-a-jwt"));
        assertEquals("ada@mansion.example", signIn(false).get(8));
    }

    @Test
    public void noCredentialOtherTypeOrSignedOutFail() {
        // With no answer set, the silent request gets no credential and fails.
        assertEquals(FAILED, signIn(true));

        CredentialProviderPlayServicesImpl.answerWith(new CustomCredential("com.example.OTHER", new Bundle()));
        assertEquals(FAILED, signIn(false));

        CredentialProviderPlayServicesImpl.answerWith(google(jwt("{\"sub\":\"1098765\"}")));
        // After signOut, an interactive sign-in fails even though the provider would return a
        // valid Google credential.
        plugin.signOut();
        assertEquals(FAILED, signIn(false));
    }

    @Test
    public void debugLoggingSwitches() {
        plugin.enableDebugLogging(true);
        plugin.signOut();
        // With debug logging on, signOut writes a line under the plugin's tag. Once logging is off
        // and the log is cleared, the same call leaves no such line.
        assertTrue(ShadowLog.getLogsForTag("CredentialManagerPlugin").stream().anyMatch(l -> l.msg.equals("signOut called")));
        plugin.enableDebugLogging(false);
        ShadowLog.clear();
        plugin.signOut();
        assertFalse(ShadowLog.getLogsForTag("CredentialManagerPlugin").stream().anyMatch(l -> l.msg.equals("signOut called")));
    }
}
