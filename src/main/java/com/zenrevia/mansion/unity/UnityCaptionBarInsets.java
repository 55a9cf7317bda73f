/*
 * On API 30 and up, keeps the Unity view's top margin large enough that a caption bar inset does
 * not cover it. install runs on the UI thread and keeps one instance, replacing and unhooking the
 * old one when a different view is given. It requires the view's layout params to be
 * MarginLayoutParams. Attaching to a window starts a global layout listener and detaching stops
 * it; each layout pass recomputes the margin from the original top margin.
 */
package com.zenrevia.mansion.unity;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public final class UnityCaptionBarInsets implements
        View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Held weakly here; while registered as the view's attach listener, the instance stays
     * reachable through the view.
     */
    private static WeakReference<UnityCaptionBarInsets> instance = new WeakReference<>(null);

    public static void install(Activity activity, View unityView) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R
          || activity == null
          || unityView == null)
            return;

        activity.runOnUiThread(() -> {
            UnityCaptionBarInsets oldInstance = instance.get();
            // A repeated install with the same view does nothing.
            if(oldInstance == null || oldInstance.player != unityView) {
                if(!(unityView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    Log.w("UnityCaptionBarInsets", "Unity view does not support caption bar margins");
                    return;
                }

                if(oldInstance != null) {
                    oldInstance.stopObserving();
                    oldInstance.player.removeOnAttachStateChangeListener(oldInstance);
                }

                UnityCaptionBarInsets newInstance = new UnityCaptionBarInsets(unityView);
                instance = new WeakReference<>(newInstance);
                unityView.addOnAttachStateChangeListener(newInstance);
                // A view that is already attached gets no attach callback, so observing starts
                // here directly.
                if(unityView.isAttachedToWindow()) {
                    newInstance.onViewAttachedToWindow(unityView);
                }
            }
        });
    }

    private final View player;
    /**
     * Captured at construction. Every new margin is computed from it, so repeated layouts do not
     * add up.
     */
    private final int originalTopMargin;
    private ViewTreeObserver observer;
    private final int[] parentLocation = new int[2];

    private UnityCaptionBarInsets(View player) {
        this.player = player;
        this.originalTopMargin = ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).topMargin;
    }

    private void stopObserving() {
        // Removing a listener from an observer that is no longer alive throws, so only a live one
        // is touched.
        if(observer != null && observer.isAlive()) {observer.removeOnGlobalLayoutListener(this);}
        observer = null;
    }


    @Override
    public void onGlobalLayout() {
        final WindowInsets insets = player.getRootWindowInsets();
        if(insets == null) return;
        if(!(player.getParent() instanceof ViewGroup)) return;
        if(!(player.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;

        final ViewGroup parent = (ViewGroup) player.getParent();
        final ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) player.getLayoutParams();

        // Only push it down if it's full size
        if(playerParams.height != ViewGroup.LayoutParams.MATCH_PARENT) return;
        // A parent with no height has not been laid out yet, so nothing changes.
        if(parent.getHeight() <= 0) return;

        parent.getLocationInWindow(this.parentLocation);

        final int playerTopInWindow =
            this.parentLocation[1]
              + parent.getPaddingTop()
              + this.originalTopMargin;

        final int parentHeight =
            parent.getHeight()
              - parent.getPaddingTop()
              - parent.getPaddingBottom();

        final Insets captionBarInsets = insets.getInsets(WindowInsets.Type.captionBar());

        // Only the part of the caption bar that reaches below the view's unshifted top counts.
        // With the parent at window y 0, no padding, original margin 0 and a 48 px caption bar,
        // the space is 48; if the view already starts at y 60, it is 0.
        int captionBarSpaceOnTop = Math.max(0, captionBarInsets.top - playerTopInWindow);
        // This clamp leaves the view at least 1 px of height: for a 1000 px parent with zero
        // margins, the top margin can grow by at most 999.
        int maxCaptionBarSpace =
                Math.max(0, parentHeight
                        - this.originalTopMargin
                        - playerParams.bottomMargin
                        - 1);

        captionBarSpaceOnTop=Math.min(captionBarSpaceOnTop, maxCaptionBarSpace);

        int newTopMargin = this.originalTopMargin + captionBarSpaceOnTop;

        // Layout params are set only when the margin changes, so the layout this triggers settles
        // on the next pass without another change.
        if(playerParams.topMargin != newTopMargin) {
            playerParams.topMargin = newTopMargin;
            player.setLayoutParams(playerParams);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
        stopObserving();
        observer = v.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        // Requesting insets and layout makes a layout pass run soon, so the margin is set without
        // waiting for other changes.
        v.requestApplyInsets();
        v.requestLayout();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        stopObserving();
    }
}
