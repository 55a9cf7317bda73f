/*
 * Checks UnityCaptionBarInsets.install, which pushes the Unity player down by the part of a
 * caption bar that overlaps it. captionBar feeds a new insets state to the window's
 * InsetsController, and the tests then read the player's resulting top margin and height.
 * Installing twice keeps the first installed object, and a view whose layout params have no
 * margins is only logged.
 */
package com.zenrevia.mansion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class CaptionBarInsetsTest {
    private MTGoogleUnityPlayerActivity activity;
    private UnityPlayer player;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup().get();
        player = ReflectionHelpers.getField(activity, "mUnityPlayer");
    }

    /** The window gets a caption bar of that height at its top, as a desktop-style window has. */
    private void captionBar(int height) {
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // The current state is copied and a visible caption bar source added, so only that inset
        // changes when onStateChanged dispatches it.
        InsetsState state = new InsetsState(controller.getState(), true);
        state.addSource(new InsetsSource(InsetsSource.createId(null, 0, WindowInsets.Type.captionBar()),
                WindowInsets.Type.captionBar()).setFrame(0, 0, 10_000, height).setVisible(true));
        controller.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the parent's top in window coordinates, since the caption bar height is measured
     * from the window top rather than from the player.
     */
    private int playerTopInWindow() {
        int[] location = new int[2];
        ((View) player.getParent()).getLocationInWindow(location);
        return location[1];
    }

    @Test
    public void playerMovesBelowTheCaptionBar() {
        UnityCaptionBarInsets.install(activity, player);
        // The bar ends 60 pixels below the parent's top, so the overlap and the margin are both
        // 60.
        captionBar(playerTopInWindow() + 60);
        assertEquals(60, ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).topMargin);

        Object installed = ReflectionHelpers.getStaticField(UnityCaptionBarInsets.class, "instance");
        UnityCaptionBarInsets.install(activity, player);
        // Comparing the referents shows that the second install kept the object from the first.
        assertSame(((WeakReference<?>) installed).get(),
                ((WeakReference<?>) ReflectionHelpers.getStaticField(UnityCaptionBarInsets.class, "instance")).get());
    }

    @Test
    public void playerKeepsAtLeastOnePixel() {
        UnityCaptionBarInsets.install(activity, player);
        captionBar(100_000);
        int parentHeight = ((View) player.getParent()).getHeight();
        // A bar taller than the parent is clamped so the player keeps a height of one pixel,
        // making the margin the parent height minus 1.
        assertEquals(parentHeight - 1, ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).topMargin);
        assertEquals(1, player.getHeight());
    }

    @Test
    public void viewWithoutMarginsIsLeftAlone() {
        View view = new View(activity);
        // Plain LayoutParams carry no margins, so install has nothing to set.
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        UnityCaptionBarInsets.install(activity, view);
        assertTrue(ShadowLog.getLogsForTag("UnityCaptionBarInsets").stream()
                .anyMatch(log -> log.msg.equals("Unity view does not support caption bar margins")));
    }
}
