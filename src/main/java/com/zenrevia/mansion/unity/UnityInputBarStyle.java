/*
 * Restyles the text input bar that a Unity player view shows for soft input, and reaches that bar
 * through reflection. Install looks up the player's soft-input field and registers the styler as
 * an attach listener. While the player is attached, the styler listens for window focus changes on
 * the view tree observer. On focus loss it posts itself to the player, and run checks the
 * EditText's parent layout and then recolors it. A weak reference to the last styled bar avoids
 * restyling the same bar, and any styling exception disables further attempts.
 */
package com.zenrevia.mansion.unity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public final class UnityInputBarStyle implements 
View.OnAttachStateChangeListener, 
ViewTreeObserver.OnWindowFocusChangeListener, 
Runnable 
{
    private static final String LOG_TAG = "HOPInputBar";
    private static final int ACCENT_COLOR = 0xFF009688;
    private static final int TEXT_COLOR = 0xFF212121;
    private static final int HINT_COLOR = 0xFF757575;
    /**
     * Same RGB as ACCENT_COLOR with alpha 0x66, about 40% opacity, so selected text stays
     * readable.
     */
    private static final int SELECTION_COLOR = 0x66009688;
    private final View _player;
    private final Field _softInputField;
    /**
     * Cache key for _editTextField, so the EditText field is looked up again only when the
     * soft-input object's class changes.
     */
    private Class<?> _softInputClass;
    private Field _editTextField;
    private ViewTreeObserver _observer;
    /**
     * Weak, so a discarded bar can be garbage collected. Cleared on detach so a later bar is
     * styled afresh.
     */
    private WeakReference<View> _styledBar = new WeakReference<>(null);
    /**
     * Set once and never reset; after it is set, focus loss no longer schedules run.
     */
    private boolean _failed;

    private UnityInputBarStyle(View player, Field softInputField) {
        _player = player;
        _softInputField = softInputField;
    }


    /* INSTALLER */

    public static void Install(View player) {
        if (player == null) {
            return;
        }

        try {
            Field field = FindField(player.getClass(), "mSoftInput");
            UnityInputBarStyle style = new UnityInputBarStyle(player, field);
            player.addOnAttachStateChangeListener(style);

            // The attach callback fires only on future attachments, so a player that is already
            // attached is wired up by hand here.
            if (player.isAttachedToWindow()) {
                style.onViewAttachedToWindow(player);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "[InputBar][Install] Failed: " + e.getMessage(), e);
        }
    }


    /* LIFECYCLE */

    @Override
    public void onViewAttachedToWindow(View v) {
        // Clears any earlier registration first, so repeated attach callbacks never leave two
        // focus listeners or a stale observer.
        StopObserving();
        _observer = v.getViewTreeObserver();
        _observer.addOnWindowFocusChangeListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        StopObserving();
        _styledBar.clear();
    }

    private void StopObserving() {
        _player.removeCallbacks(this);

        // Calling remove on an observer that is no longer alive throws IllegalStateException, so
        // only a live one is touched.
        if (_observer != null && _observer.isAlive()) {
            _observer.removeOnWindowFocusChangeListener(this);
        }

        _observer = null;
    }


    /* STYLING */

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus || _failed) {
            return;
        }

        // Dropping the pending run before posting keeps at most one queued run, even when focus
        // changes rapidly.
        _player.removeCallbacks(this);
        _player.post(this);
    }

    @Override
    public void run() {
        try {
            EditText input = GetInput();

            if (input == null || !(input.getParent() instanceof RelativeLayout)) {
                return;
            }

            RelativeLayout inputBar = (RelativeLayout) input.getParent();
            // The same bar object was already styled, so applying the colors again would do
            // nothing new.
            if (inputBar == _styledBar.get()) {
                return;
            }

            // Only style the expected layout: the input field plus a single button
            Button sendButton = FindButton(inputBar);
            // A bar with extra children, or with no Button, is left untouched.
            if (sendButton == null || inputBar.getChildCount() != 2) {
                return;
            }

            ApplyStyle(inputBar, input, sendButton);
            _styledBar = new WeakReference<>(inputBar);
        } catch (Exception e) {
            // A layout that fails once would likely fail again, so styling stops for the rest of
            // this instance's life.
            _failed = true;
            Log.e(LOG_TAG, "[InputBar][ApplyStyle] Failed: " + e.getMessage(), e);
        }
    }

    private EditText GetInput() throws IllegalAccessException, NoSuchFieldException {
        Object softInput = _softInputField.get(_player);
        if (softInput == null) {
            return null;
        }

        // On the first call _softInputClass is null, so the field is always resolved before the
        // first get.
        if (softInput.getClass() != _softInputClass) {
            _editTextField = FindEditTextField(softInput.getClass());
            _softInputClass = softInput.getClass();
        }

        return (EditText) _editTextField.get(softInput);
    }


    /* UTILITIES */

    private static Field FindField(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so this climbs superclasses until it
        // reaches the top of the hierarchy.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchFieldException(name);
    }

    private static Field FindEditTextField(Class<?> type) throws NoSuchFieldException {
        while (type != null) {
            for (Field field : type.getDeclaredFields()) {
                // The first field assignable to EditText wins; getDeclaredFields makes no ordering
                // promise within a class.
                if (EditText.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field;
                }
            }

            type = type.getSuperclass();
        }

        throw new NoSuchFieldException("Unity soft input EditText");
    }

    private static Button FindButton(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Button) {
                return (Button) child;
            }
        }

        return null;
    }

    private static void ApplyStyle(RelativeLayout inputBar, EditText input, Button sendButton) {
        inputBar.setBackgroundColor(Color.WHITE);
        input.setTextColor(TEXT_COLOR);
        input.setHintTextColor(HINT_COLOR);
        input.setHighlightColor(SELECTION_COLOR);

        sendButton.setTextColor(TEXT_COLOR);

        // setForceDarkAllowed and the cursor and handle drawable accessors exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            inputBar.setForceDarkAllowed(false);
            TintSelectionDrawables(input);
        }
    }

    private static void TintSelectionDrawables(EditText input) {
        input.setTextCursorDrawable(Tint(input.getTextCursorDrawable()));
        input.setTextSelectHandle(Tint(input.getTextSelectHandle()));
        input.setTextSelectHandleLeft(Tint(input.getTextSelectHandleLeft()));
        input.setTextSelectHandleRight(Tint(input.getTextSelectHandleRight()));
    }

    private static Drawable Tint(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views that share the resource.
        drawable = drawable.mutate();
        drawable.setTint(ACCENT_COLOR);
        return drawable;
    }
}
