/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which the Unity
 * build ships and no registry serves. It renders nothing: it logs each message sent to the game
 * under tag "Unity", so that a run shows what the game's C# receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** The game's keyboard, null until the game opens it with showSoftInput. */
    Object mSoftInput;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
    }

    public void quit() {
        Log.i("Unity", "quit");
    }

    public boolean displayChanged(int display, Surface surface) {
        Log.i("Unity", "displayChanged(" + display + ", " + surface + ")");
        return true;
    }

    /** Opens the game's keyboard: a dialog whose bar holds the text field and one button. */
    public void showSoftInput(String text) {
        mSoftInput = new SoftInputDialog(getContext(), text);
        ((Dialog) mSoftInput).show();
    }

    static final class SoftInputDialog extends Dialog {
        private final EditText mEditText;

        SoftInputDialog(Context context, String text) {
            super(context);
            RelativeLayout bar = new RelativeLayout(context);
            mEditText = new EditText(context);
            mEditText.setText(text);
            bar.addView(mEditText);
            bar.addView(new Button(context));
            setContentView(bar);
        }
    }
}
