/*
 * Stand-in for Google's APK Expansion downloader library (com.google.android.vending.expansion
 * .downloader), which no registry serves: a small working replacement with the members that
 * MTUnityPlayerActivity calls. The download itself needs Google Play's licence server, whose
 * stand-in (UnityDownloaderService.isLicensed) always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** Speaks to the download service through the Messenger it handed to the client. */
public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 1;
    public static final int MSG_CONTINUE_DOWNLOAD = 2;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_CONTINUE_DOWNLOAD));
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_CLIENT_UPDATED);
                message.replyTo = clientMessenger;
                send(message);
            }

            private void send(Message message) {
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    Log.e("DownloaderService", "service unreachable", e);
                }
            }
        };
    }
}
