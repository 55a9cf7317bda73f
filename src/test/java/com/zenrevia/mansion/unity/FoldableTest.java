/*
 * Robolectric tests for three behaviours of MTGoogleUnityPlayerActivity and UnityFoldableViewport:
 * how the activity locks screen orientation, how it shows or hides the system bars in multi-window
 * mode, and how the viewport moves the Unity player into a pane when a fold is half opened. Each
 * test launches the activity through launch, and its Config qualifiers set the window size. The
 * fold tests feed a fake fold through the folds rule and then drain the main looper, so the
 * viewport's reactions have run before any assertion. Every tuple the viewport publishes is added
 * to a list, and the tests check the last entry.
 */
package com.zenrevia.mansion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.window.layout.FoldingFeature;
import androidx.window.testing.layout.DisplayFeatureTesting;
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule;
import androidx.window.testing.layout.WindowLayoutInfoTesting;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoldableTest {
    /**
     * This rule replaces the window layout info the app receives, so the fold that publish builds
     * is the only display feature the activity and the viewport see.
     */
    @Rule
    public final WindowLayoutInfoPublisherRule folds = new WindowLayoutInfoPublisherRule();

    /**
     * setup() takes the activity through create, start and resume before the test uses it.
     */
    private static MTGoogleUnityPlayerActivity launch() {
        return Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
    }

    /**
     * Work posted to the paused main looper only runs when the looper is idled. Without this call,
     * callbacks triggered by layout or by new window info would not have run before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 2400 by 1080 dp window has an aspect of about 2.2, so the activity treats it as
     * phone-shaped.
     */
    @Test
    @Config(qualifiers = "w2400dp-h1080dp-mdpi")
    public void phoneShapedWindowKeepsToLandscapeUntilHalfOpenedOrInMultiWindow() {
        MTGoogleUnityPlayerActivity activity = launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        // While the window is phone-shaped, a portrait request is replaced by user landscape, as
        // the next assertion shows.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());

        activity.setHalfOpened(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        // Clearing the half-opened state means the multi-window check below depends only on
        // multi-window mode.
        activity.setHalfOpened(false);

        // The shadow only changes what isInMultiWindowMode reports. Calling the callback by hand
        // is what makes the activity react.
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    /**
     * A 1600 by 1200 window (aspect 1.33) is tablet-shaped, so no landscape lock is applied.
     */
    @Test
    @Config(qualifiers = "w1600dp-h1200dp-mdpi")
    public void tabletShapedWindowTurnsFreely() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, launch().getRequestedOrientation());
    }

    @Test
    public void multiWindowShowsTheSystemBarsAndLeavingPutsThemBack() {
        MTGoogleUnityPlayerActivity activity = launch();
        View decor = activity.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(hidden);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The method returns true only when it changed the bars. Outside multi-window, with the
        // bars already hidden, nothing changes.
        assertFalse(activity.updateMultiWindowSystemBars());

        shadowOf(activity).setInMultiWindowMode(true);
        assertTrue(activity.updateMultiWindowSystemBars());
        assertEquals(0, decor.getSystemUiVisibility() & hidden);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A second call in the same mode finds nothing left to change and returns false.
        assertFalse(activity.updateMultiWindowSystemBars());

        shadowOf(activity).setInMultiWindowMode(false);
        assertTrue(activity.updateMultiWindowSystemBars());
        // Leaving multi-window puts back all three hide flags and FLAG_FULLSCREEN.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Publishes one fold of size 0; a center of -1 asks the testing library for the middle of the
     * window. Idling afterwards lets the app's layout-info listener run.
     */
    private void publish(MTGoogleUnityPlayerActivity activity, FoldingFeature.State state,
            FoldingFeature.Orientation orientation) {
        folds.overrideWindowLayoutInfo(WindowLayoutInfoTesting.createWindowLayoutInfo(List.of(
                DisplayFeatureTesting.createFoldingFeature(activity, -1, 0, state, orientation))));
        idle();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-mdpi")
    public void halfOpenedFoldPutsThePlayerInAPane() {
        MTGoogleUnityPlayerActivity activity = launch();
        // The player is a private field of the activity, so it is read by reflection.
        UnityPlayer player = ReflectionHelpers.getField(activity, "mUnityPlayer");
        FrameLayout host = (FrameLayout) player.getParent();
        ViewGroup.LayoutParams original = player.getLayoutParams();
        List<List<Object>> published = new ArrayList<>();
        UnityFoldableViewport viewport = new UnityFoldableViewport(activity, player,
                (halfOpened, pane, ratio, multiWindow) -> published.add(Arrays.asList(halfOpened, pane, ratio, multiWindow)));
        viewport.start();
        idle();
        // The ratio is taken before any fold. The same value is expected in every tuple published
        // afterwards, whether half opened or flat.
        float ratio = host.getWidth() / (float) host.getHeight();

        publish(activity, FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.HORIZONTAL);
        assertEquals(Arrays.asList(true, true, ratio, false), published.get(published.size() - 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        FrameLayout.LayoutParams pane = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(host.getWidth(), pane.width);
        // A horizontal half-open fold gives a full-width, half-height pane at the top. For
        // example, a 1600 by 1200 host gives a 1600 by 600 pane.
        assertEquals(host.getHeight() / 2, pane.height);
        assertEquals(0, pane.topMargin);
        assertEquals(0f, player.getRotation(), 0f);
        // A child that is not a UnityPlayer is inserted directly behind the player while it is in
        // a pane.
        assertEquals(host.indexOfChild(player) - 1, indexOfBlackBackground(host));
        assertTrue(player.getChildAt(player.getChildCount() - 1) instanceof TextureView);

        publish(activity, FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL);
        assertEquals(Arrays.asList(false, false, ratio, false), published.get(published.size() - 1));
        // Going flat restores the very same LayoutParams object and removes the background,
        // leaving the player as the host's only child.
        assertSame(original, player.getLayoutParams());
        assertEquals(1, host.getChildCount());

        publish(activity, FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.VERTICAL);
        // A vertical fold turns the player by -90 degrees. Its pane is therefore sized with the
        // host's dimensions swapped: host height wide and half the host width high.
        assertEquals(-90f, player.getRotation(), 0f);
        pane = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(host.getHeight(), pane.width);
        assertEquals(host.getWidth() / 2, pane.height);

        int count = published.size();
        viewport.stop();
        idle();
        assertSame(original, player.getLayoutParams());
        assertEquals(0f, player.getRotation(), 0f);
        publish(activity, FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.HORIZONTAL);
        // After stop, a new half-open fold publishes nothing and leaves the layout alone, so the
        // listener count stays the same.
        assertEquals(count, published.size());
        assertSame(original, player.getLayoutParams());
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void portraitWindowInMultiWindowIsTurnedIntoALandscapePane() {
        MTGoogleUnityPlayerActivity activity = launch();
        UnityPlayer player = ReflectionHelpers.getField(activity, "mUnityPlayer");
        List<List<Object>> published = new ArrayList<>();
        // This listener records only three values and leaves out the ratio, so the expected list
        // below has three entries.
        new UnityFoldableViewport(activity, player,
                (halfOpened, pane, ratio, multiWindow) -> published.add(Arrays.asList(halfOpened, pane, multiWindow)))
                .start();
        idle();
        shadowOf(activity).setInMultiWindowMode(true);
        activity.onMultiWindowModeChanged(true);
        idle();
        publish(activity, FoldingFeature.State.FLAT, FoldingFeature.Orientation.HORIZONTAL);

        assertEquals(Arrays.asList(false, true, true), published.get(published.size() - 1));
        // A portrait window in multi-window mode gets a pane even when the fold is flat. The
        // player is turned 90 degrees, made host-height wide, and shifted right by the host width.
        // For example, a 1080-wide host gives a translationX of 1080.
        assertEquals(90f, player.getRotation(), 0f);
        FrameLayout host = (FrameLayout) player.getParent();
        assertEquals(host.getHeight(), player.getLayoutParams().width);
        assertEquals(host.getWidth(), (int) player.getTranslationX());
    }

    /**
     * Returns the index of the first host child that is not a UnityPlayer, or -1 when every child
     * is one.
     */
    private static int indexOfBlackBackground(FrameLayout host) {
        for (int i = 0; i < host.getChildCount(); i++) {
            if (!(host.getChildAt(i) instanceof UnityPlayer)) {
                return i;
            }
        }
        return -1;
    }
}
