/*
 * Stand-in for Google's APK Expansion downloader library (com.google.android.vending.expansion
 * .downloader), which no registry serves: a small working replacement with the members that
 * MTUnityPlayerActivity calls. The download itself needs Google Play's licence server, whose
 * stand-in (UnityDownloaderService.isLicensed) always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/** Starts the download service when the main expansion file is missing and connects clients to it. */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static final int MSG_STATE_CHANGED = 10;
    public static final int MSG_PROGRESS = 11;
    public static final String EXTRA_PENDING_INTENT = "pendingIntent";
    public static final String EXTRA_OVERALL_PROGRESS = "overallProgress";
    public static final String EXTRA_OVERALL_TOTAL = "overallTotal";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        long versionCode = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        File mainFile = new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
        // In this stub, whether a download is needed depends only on whether this main .obb file
        // exists. It keeps no downloads database and never returns DOWNLOAD_REQUIRED, whereas the
        // library returns it when files are missing.
        if (mainFile.isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }

        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<? extends Service> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(message.arg1);
                } else if (message.what == MSG_PROGRESS) {
                    Bundle data = message.getData();
                    client.onDownloadProgress(new DownloadProgressInfo(
                            data.getLong(EXTRA_OVERALL_TOTAL), data.getLong(EXTRA_OVERALL_PROGRESS)));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        return new IStub() {
            private boolean bound;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context context) {
                bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context context) {
                if (bound) {
                    context.unbindService(connection);
                    bound = false;
                }
            }
        };
    }
}
