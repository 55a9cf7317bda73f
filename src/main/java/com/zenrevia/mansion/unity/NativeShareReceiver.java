/*
 * Reports share results to the Unity object NativeShareCallBack. GetIntentSender builds an
 * IntentSender that, when fired, broadcasts to this receiver with the given share action.
 * onReceive handles only the send and send-multiple actions and forwards the chosen app's package
 * name. If reading the intent throws, it forwards the exception text instead.
 */
package com.zenrevia.mansion.unity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeShareReceiver extends BroadcastReceiver {


	private static final String LOG_TAG = "[MTUnityPlayerActivity]";

	public static IntentSender GetIntentSender(Context context, String shareAction) {
		Intent intent = new Intent(context, NativeShareReceiver.class);
		intent.setAction(shareAction);

		// API 31+ needs an explicit mutability flag
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		}

		// Request code 0 and FLAG_UPDATE_CURRENT make calls with the same action share one
		// PendingIntent whose extras are replaced each time.
		return PendingIntent.getBroadcast(context, 0, intent, flag).getIntentSender();
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) return;

		try {
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action)||
					Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				// 共有が成功した事を通知
				ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
				// When the chosen-component extra is absent, success is still reported, with
				// "unknown" in place of a package name.
				if(target != null) {
					UnityPlayer.UnitySendMessage("NativeShareCallBack", "OnShareSuccess", target.getPackageName());
				}
				else{
					UnityPlayer.UnitySendMessage("NativeShareCallBack", "OnShareSuccess", "unknown");
				}
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG,  "(onReceive)nativeShare exception: " + e.toString());
			UnityPlayer.UnitySendMessage("NativeShareCallBack", "OnShareError", e.toString());
		}
	}
}
