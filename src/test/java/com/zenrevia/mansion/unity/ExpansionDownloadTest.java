/*
 * Follows fetchOBB through the expansion file download. A present OBB file needs nothing. An
 * absent one starts UnityDownloaderService with an immutable PendingIntent and binds a client stub
 * that receives state and progress. The stub unbinds on stop and binds again on resume. On
 * completion the activity drops the stub, unbinds and starts MTBlankActivity, which finishes at
 * once. launch() prepares external storage, deletes any leftover OBB file and registers the
 * service's binder so bindService reaches it; getObbFileHash is checked against an asset.
 */
package com.zenrevia.mansion.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
    private ActivityController<MTGoogleUnityPlayerActivity> controller;
    private MTGoogleUnityPlayerActivity activity;
    private ShadowApplication app;
    private ServiceController<UnityDownloaderService> service;
    private File obbFile;

    @Before
    public void launch() {
        // Gives Robolectric an external storage directory so getObbDir resolves to a real path.
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(MTGoogleUnityPlayerActivity.class).setup();
        activity = controller.get();
        // The shared storage outlives a test, as a device's does.
        obbFile = new File(activity.getObbDir(), "main.1.com.zenrevia.mansion.obb");
        obbFile.delete();
        app = shadowOf((Application) activity.getApplicationContext());
        // The host's part: the service that bindService reaches.
        service = Robolectric.buildService(UnityDownloaderService.class).create();
        // The binder is registered for the service's component, so the stub's bindService connects
        // to this same service instance.
        app.setComponentNameAndServiceForBindService(new ComponentName(activity, UnityDownloaderService.class),
                service.get().onBind(null));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void presentExpansionFileNeedsNoDownload() throws Exception {
        assertTrue(obbFile.createNewFile());
        activity.fetchOBB();

        assertNull(shadowOf(activity).getNextStartedService());
        // No download means no client stub was ever made.
        assertNull(ReflectionHelpers.getField(activity, "downloaderClientStub"));
    }

    @Test
    public void absentExpansionFileIsRefusedByTheLicenceCheckAndCompletesFromTheService() {
        activity.fetchOBB();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        PendingIntent reopen = started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        // The PendingIntent handed to the service must be immutable.
        assertTrue(shadowOf(reopen).isImmutable());
        // startCommand runs the service's start handling; idling delivers its messages to the
        // activity.
        service.withIntent(started).startCommand(0, 1);
        idle();

        assertTrue(ShadowLog.getLogsForTag("[MTUnityPlayerActivity]").stream().anyMatch(
                log -> log.msg.equals("onDownloadStateChanged newState:" + IDownloaderClient.STATE_FAILED_UNLICENSED)));
        // The first check, then the one the activity asked for; an unchanged state is not sent again.
        assertEquals(2, ShadowLog.getLogsForTag("UnityDownloaderService").size());
        // The one bound connection is the activity's stub.
        assertEquals(1, app.getBoundServiceConnections().size());

        service.get().sendProgress(new DownloadProgressInfo(200_000_000L, 50_000_000L));
        idle();
        // 50,000,000 of 200,000,000 bytes gives a progress of 0.25, and both byte counts are
        // passed through as given.
        assertEquals(0.25f, activity.getDownloadProgress(), 0f);
        assertEquals(50_000_000L, activity.getDownloadedBytes());
        assertEquals(200_000_000L, activity.getDownloadTotalBytes());

        // Stopped, the stub lets go of the service; resumed, it connects again.
        controller.pause().stop();
        assertEquals(0, app.getBoundServiceConnections().size());
        controller.restart().resume();
        assertEquals(1, app.getBoundServiceConnections().size());
        idle();

        // Completion is the signal for the activity to drop its stub and unbind.
        service.get().setState(IDownloaderClient.STATE_COMPLETED);
        idle();
        assertNull(ReflectionHelpers.getField(activity, "downloaderClientStub"));
        assertEquals(0, app.getBoundServiceConnections().size());
        Intent refresh = shadowOf(activity).getNextStartedActivity();
        assertEquals(MTBlankActivity.class.getName(), refresh.getComponent().getClassName());
        // MTBlankActivity is already finishing after create and start, so it only passes through.
        MTBlankActivity blank = Robolectric.buildActivity(MTBlankActivity.class, refresh).create().start().get();
        assertTrue(blank.isFinishing());
    }

    @Test
    public void obbFileHashIsTheAssetsText() {
        assertEquals("9f2c41d07e", activity.getObbFileHash("obb.hash"));
        // A missing asset yields an empty string rather than an error.
        assertEquals("", activity.getObbFileHash("missing.hash"));
    }
}
