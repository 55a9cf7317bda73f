/*
 * Stand-in for Google's APK Expansion downloader library (com.google.android.vending.expansion
 * .downloader), which no registry serves: a small working replacement with the members that
 * MTUnityPlayerActivity calls. The download itself needs Google Play's licence server, whose
 * stand-in (UnityDownloaderService.isLicensed) always refuses.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
