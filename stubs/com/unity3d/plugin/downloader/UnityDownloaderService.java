/*
 * Stand-in for Unity's expansion-file download service (com.unity3d.plugin.downloader), which no
 * registry serves. Before downloading it must pass Google Play's licence check; the stand-in for
 * that server always refuses, so the state it reports is STATE_FAILED_UNLICENSED. Progress and
 * completion are reported through sendProgress and setState, as a download would make them.
 */
package com.unity3d.plugin.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class UnityDownloaderService extends Service {
    private static final String TAG = "UnityDownloaderService";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                client = message.replyTo;
                sendState();
            } else if (message.what == DownloaderServiceMarshaller.MSG_CONTINUE_DOWNLOAD) {
                checkLicence();
            }
        }
    });
    private Messenger client;
    private int state = IDownloaderClient.STATE_IDLE;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Google Play's licence server is not here: its stand-in refuses every check. */
    private boolean isLicensed() {
        return false;
    }

    private void checkLicence() {
        Log.i(TAG, "licence check: " + (isLicensed() ? "allowed" : "refused"));
        setState(isLicensed() ? IDownloaderClient.STATE_CONNECTING : IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    /** Reports a new state to the client; an unchanged state is not reported again. */
    public void setState(int newState) {
        if (state != newState) {
            state = newState;
            sendState();
        }
    }

    public void sendProgress(DownloadProgressInfo progress) {
        Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_PROGRESS);
        Bundle data = new Bundle();
        data.putLong(DownloaderClientMarshaller.EXTRA_OVERALL_PROGRESS, progress.mOverallProgress);
        data.putLong(DownloaderClientMarshaller.EXTRA_OVERALL_TOTAL, progress.mOverallTotal);
        message.setData(data);
        send(message);
    }

    private void sendState() {
        send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
    }

    private void send(Message message) {
        if (client == null) {
            return;
        }
        try {
            client.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "client unreachable", e);
        }
    }
}
