/*
 * Handles a quick-action launch: it reads the action extras, passes the id to the QuickActions
 * singleton and, if QuickActions.isAppOpened is false, starts the app's launch activity with the
 * same three extras before closing itself.
 */
package com.valnevo.quick.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.utils.Logger;

public class QuickActionActivity extends Activity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent eventIntent = getIntent();
		// Only intents carrying the id extra are handled; any other launch simply finishes. The
		// label and icon extras may be missing, and their null values are passed on unchanged.
		if (eventIntent != null && eventIntent.hasExtra("quick_action_id")) {
			String actionType = eventIntent.getStringExtra("quick_action_id");
			String label = eventIntent.getStringExtra("quick_action_user_info");
			String iconKey = eventIntent.getStringExtra("quick_action_icon");

			// Triggered before the running check, so the action fires whether or not the app is
			// relaunched.
			QuickActions.getInstance().triggerQuickAction(actionType);

			if (!QuickActions.isAppOpened) {
				Log.d("QuickActions", "App is not running, launching main activity...");
				launchMainActivity(actionType, label, iconKey);
			} else {
				Log.d("QuickActions", "App is already running, bringing it to front.");
			}
		}
		// Runs on every path, so this activity never stays on the back stack.
		finish();
	}

	private void launchMainActivity(String actionType, String label, String iconKey) {
		String packageName = getPackageName();
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			launchIntent.putExtra("quick_action_id", actionType);
			launchIntent.putExtra("quick_action_user_info", label);
			launchIntent.putExtra("quick_action_icon", iconKey);
			// SINGLE_TOP reuses the launch activity if it is already on top rather than stacking a
			// second copy.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			safedk_QuickActionActivity_startActivity_55e2075268415b938bc40c32150906bb(this, launchIntent);
		} else {
			Log.e("QuickActions", "Launch intent is null");
		}
	}

	// Logs the call and starts the activity, skipping a null intent
	public static void safedk_QuickActionActivity_startActivity_55e2075268415b938bc40c32150906bb(QuickActionActivity activity,
			Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/valnevo/quick/actions/QuickActionActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
