/*
 * Exercises the jobs the game asks the player activity to do natively, each on a freshly set-up
 * MTGoogleUnityPlayerActivity. These jobs are reading the SIM operator, asking for the
 * notification permission, showing alerts, opening a web page, sharing files and text, and
 * restyling the soft keyboard bar. Replies meant for the game are checked through
 * AppStartTest.unityMessages, which reads log lines under the Unity tag; several replies appear
 * only after the main looper is idled. The share tests pair write, which puts real files in the
 * app's external files directory, with sharedIntent, which unwraps the chooser the activity
 * started. The keyboard tests reach private UnityPlayer fields by reflection to get the input bar.
 */
package com.zenrevia.mansion.unity;

import static com.zenrevia.mansion.unity.AppStartTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    private MTGoogleUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void simOperatorNameOnlyWhenTheSimIsReady() {
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // The operator name is set first so that only the SIM state decides the result: absent
        // gives an empty string, and ready gives the name.
        shadowOf(telephony).setSimOperatorName("Mansion Mobile");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("", activity.getSimOperatorName());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("Mansion Mobile", activity.getSimOperatorName());
    }

    @Test
    public void notificationPermissionIsAskedForOnlyWhileDenied() {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).denyPermissions(MTUnityPlayerActivity.POST_NOTIFICATIONS);
        assertFalse(activity.hasPermission(MTUnityPlayerActivity.POST_NOTIFICATIONS));
        // isNotificationEnabled answers with an int: 0 while the permission is denied and 1 once
        // it is granted.
        assertEquals(0, activity.isNotificationEnabled());
        activity.requestNotificationPermission();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(MTUnityPlayerActivity.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(MTUnityPlayerActivity.POST_NOTIFICATIONS);
        assertTrue(activity.hasPermission(MTUnityPlayerActivity.POST_NOTIFICATIONS));
        assertEquals(1, activity.isNotificationEnabled());
        activity.requestNotificationPermission();
        // Once the permission is granted, requestNotificationPermission asks for nothing, so the
        // last recorded request is still the earlier object.
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void alertButtonsReportTheChoice() {
        activity.showAlert("Quit?", "Leave the mansion?", "Yes", "No");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed by cancelling, so one of the buttons always produces the
        // reply.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each button reports to NativeUIManager with an empty argument after the main looper
        // runs.
        assertTrue(unityMessages().contains("NativeUIManager.OnAlertPositive(\"\")"));

        activity.showAlert("Quit?", "Leave the mansion?", "Yes", "No");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().contains("NativeUIManager.OnAlertNegative(\"\")"));

        // An empty negative label hides that button instead of showing a blank one.
        activity.showAlert("Note", "Saved.", "OK", "");
        assertEquals(View.GONE,
                ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void webPageOpensInItsOwnActivity() {
        activity.showWebView("https://mansion.example/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MTWebviewActivity.class.getName(), started.getComponent().getClassName());

        MTWebviewActivity page = Robolectric.buildActivity(MTWebviewActivity.class, started).setup().get();
        // MTWebviewActivity's WebView is the first child of the content frame, and it loads the
        // URL passed in its intent.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://mansion.example/news", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Writes the file's own name into it and returns the path, so a share has a real file under
     * the app's external files directory.
     */
    private String write(String name) throws IOException {
        File file = new File(activity.getExternalFilesDir(null), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(name);
        }
        return file.getPath();
    }

    /**
     * Takes the next started activity, which must be a chooser, and returns the send intent
     * wrapped inside it.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsFilesThroughTheAppsProvider() throws Exception {
        activity.nativeShare(new String[]{write("shot.png")}, new String[]{"image/png"}, "Mansion", "Look", "Share");
        // peek leaves the chooser queued for sharedIntent while keeping it at hand for its result
        // sender.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenrevia.mansion.provider", uri.getAuthority());
        // The file leaves as a content URI under the app's provider authority, with a read grant
        // for the receiving app.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The user picks an app: the chooser's sender reaches NativeShareReceiver.
        IntentSender sender = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        sender.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.chat", "com.chat.Share")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityMessages().contains("NativeShareCallBack.OnShareSuccess(\"com.chat\")"));
        // Without EXTRA_CHOSEN_COMPONENT the receiver still reports success, naming the target
        // unknown.
        new NativeShareReceiver().onReceive(activity, new Intent(Intent.ACTION_SEND));
        assertTrue(unityMessages().contains("NativeShareCallBack.OnShareSuccess(\"unknown\")"));

        activity.nativeShare(new String[]{write("a.png"), write("b.txt")}, new String[]{"image/png", "text/plain"},
                null, null, null);
        send = sharedIntent();
        // Two files of different types go out together as SEND_MULTIPLE with the wildcard type.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        activity.nativeShare(new String[0], new String[0], null, "Come visit", null);
        send = sharedIntent();
        // No files but a text gives a plain text share carrying that text.
        assertEquals("text/plain", send.getType());
        assertEquals("Come visit", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.nativeShare(new String[]{"/etc/hosts"}, new String[]{"text/plain"}, null, null, null);
        // A path outside the app's files directory ends in OnShareError sent to the game.
        assertTrue(unityMessages().stream().anyMatch(m -> m.startsWith("NativeShareCallBack.OnShareError(")));
    }

    /**
     * Opens Unity's soft input and returns the RelativeLayout that holds its EditText, reached
     * through the private mUnityPlayer, mSoftInput and mEditText fields.
     */
    private RelativeLayout openKeyboard() {
        UnityPlayer player = ReflectionHelpers.getField(activity, "mUnityPlayer");
        player.showSoftInput("hello");
        EditText input = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mSoftInput"), "mEditText");
        return (RelativeLayout) input.getParent();
    }

    /**
     * Calls ViewRootImpl.windowFocusChanged(false) as the system would when the window loses
     * focus, then idles so the posted handling runs.
     */
    private void playerLosesFocus() {
        Object root = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyboardBarIsStyledWhenThePlayerLosesFocus() {
        RelativeLayout bar = openKeyboard();
        playerLosesFocus();

        assertEquals(Color.WHITE, ((ColorDrawable) bar.getBackground()).getColor());
        EditText input = (EditText) bar.getChildAt(0);
        // The text and the button share the same dark grey and the hint uses a lighter grey, all
        // on the white bar.
        assertEquals(0xFF212121, input.getCurrentTextColor());
        assertEquals(0xFF757575, input.getCurrentHintTextColor());
        assertEquals(0xFF212121, ((Button) bar.getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void keyboardBarOfAnotherShapeIsLeftAlone() {
        RelativeLayout bar = openKeyboard();
        // A third child means the bar no longer has the expected input-and-button shape, so no
        // background is set.
        bar.addView(new Button(activity));
        playerLosesFocus();

        assertNull(bar.getBackground());
    }
}
