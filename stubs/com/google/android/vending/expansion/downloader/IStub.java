/*
 * Stand-in for Google's APK Expansion downloader library (com.google.android.vending.expansion
 * .downloader), which no registry serves: a small working replacement with the members that
 * MTUnityPlayerActivity calls. The download itself needs Google Play's licence server, whose
 * stand-in (UnityDownloaderService.isLicensed) always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}
