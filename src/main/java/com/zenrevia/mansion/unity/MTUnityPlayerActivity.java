/*
 * Unity player activity that adds native services Unity can call: device and OS queries,
 * permission checks, alerts, a web view, system sharing, and an expansion-file download whose
 * progress Unity polls through getters. Notification ids and deep links arrive through the launch
 * intent in onCreate, or later through onNewIntent and setIntent. Deep links are cached in a
 * static field and announced to Unity with an empty message, after which Unity fetches and clears
 * them. The downloader connection is opened by fetchOBB, dropped in onStop and reopened in
 * onResume. When the download completes, refresh launches MTBlankActivity to cycle this activity
 * through pause and resume.
 */
package com.zenrevia.mansion.unity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.unityengine.UnityPIayerNativeActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.jalroren.nativecrashtracker.NativeCrashHandler;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class MTUnityPlayerActivity extends UnityPlayerActivity implements IDownloaderClient
{
    /**
     * Static, so a link cached by one instance stays readable until getDeepLinkURL takes it or a
     * newer link replaces it.
     */
    private static String cachedAppLink;

    private static final String LOG_TAG = "[MTUnityPlayerActivity]";
    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    /**
     * Proxy to the downloader service; set in onServiceConnected and cleared when the download
     * completes.
     */
    private IDownloaderService remoteService;
    /**
     * Created by fetchOBB only when a download is needed, then connected and disconnected across
     * onResume and onStop.
     */
    private IStub downloaderClientStub;

    /**
     * Written by onDownloadProgress and read by the getters; all stay 0 until the first progress
     * callback.
     */
    private float downloadProgress;
    private long downloadedBytes;
    private long downloadTotalBytes;

    /**
     * isPaused is set in onPause and cleared in onResume; isRefreshing blocks repeated refresh
     * launches until the next onResume clears it.
     */
    private boolean isPaused = false;
    private boolean isRefreshing = false;

    /**
     * The message id is looked up under this key first and under the server key only when this one
     * is missing.
     */
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String EXTRA_FROM = "google.message_id";

    private static final int SHARE_REQUEST_CODE = 10001;

    /**
     * Notification id and type taken from the launch intent in onCreate, handed out once by
     * getNotificationId.
     */
    private String notificationId;
    private String notificationType;
    /**
     * Tracks whether the stub is connected, so onStop and onResume each connect or disconnect at
     * most once, and completion only disconnects a connected stub.
     */
    private boolean islisteningDownload;

    /**
     * Looks up the message forwarding service class by name and returns null when it is not on the
     * classpath. A null result skips the player reset in onCreate and the forwarding in
     * onNewIntent.
     */
    private Class getFirebaseMessageForwardingServiceClass() {
        try {
        return Class.forName("com.google.firebase.messaging.MessageForwardingService");
        } catch (ClassNotFoundException e) {
        return null;
        }
    }

    /**
     * MTBlankActivity finishes itself on start, so it briefly covers and then uncovers this
     * activity, sending it through onPause and onResume. isRefreshing stays true until onResume,
     * so repeated calls before then launch only one blank activity.
     */
    private void refresh()
    {

        if(isRefreshing==false)
        {
            Log.i(LOG_TAG, " refresh isPaused:"+isPaused);

            Intent intent = new Intent(this, MTBlankActivity.class);
            intent.putExtra(MTBlankActivity.PARAM_B_AUTO_FINISH, true);
            safedk_MTUnityPlayerActivity_startActivity_996a7bcffb7074fa92972d0007d6977c(this, intent);
            isRefreshing = true;
        }
    }


    /**
     * A null Uri is ignored. Otherwise the link replaces any cached one and Unity gets an empty
     * OnReceiveAppLink message on the DeepLink object; Unity then pulls the text through
     * getDeepLinkURL.
     */
    private void HandleDeeplink(Uri uriData)
    {
        if (uriData != null)
        {

            cachedAppLink  = uriData.toString();

            Log.e(LOG_TAG, "MTUnityPlayerActivity HandleDeeplink uriData:"+ uriData.toString());
            UnityPlayer.UnitySendMessage("DeepLink", "OnReceiveAppLink", "");

        }
    }

    // Returns the cached deep link once, then clears it
    public String getDeepLinkURL()
    {
        String link = cachedAppLink;
        cachedAppLink = null;
        return link;
    }

    /**
     * Lets Unity check for a link without consuming it.
     */
    public boolean hasCachedDeepLinkURL()
    {
        return cachedAppLink != null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        UnityPIayerNativeActivity.Init(this);


        // When the forwarding service class exists and a player object is already present before
        // the base onCreate, it is quit and cleared first, so the base onCreate runs with no
        // player left over.
        if(getFirebaseMessageForwardingServiceClass() != null && mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        UnityInputBarStyle.Install(mUnityPlayer);

        // Crash handler setup failures, Errors included, are only logged and do not stop startup.
        try{NativeCrashHandler.getInstance().init(this);}
        catch(Exception e){Log.e(LOG_TAG,"NativeCrashHandler initialize exception: "+e.toString());}
        catch(Error e){Log.e(LOG_TAG,"NativeCrashHandler initialize error: "+e.toString());}

        // Notification extras from the launch intent are held for getNotificationId instead of
        // being sent to Unity right away, and any data Uri is handled as a deep link.
        final Intent intent = getIntent();
        if (intent != null)
        {
            notificationId = intent.getStringExtra("id");
            notificationType = intent.getStringExtra("type");

            Log.i(LOG_TAG, "MTUnityPlayerActivity onCreate notificationId:"+notificationId +", notificationType: "+notificationType);

            Uri uriData = intent.getData();
            HandleDeeplink(uriData);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends the whole process once the activity is destroyed, so the next launch starts a new
        // process and static state such as cachedAppLink starts empty.
        System.exit(0);
    }



    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // The base class arguments go through GraphicsApiCompatibility.SelectCommandLine, and its
        // result is what Unity receives.
        return GraphicsApiCompatibility.SelectCommandLine(super.updateUnityCommandLineArguments(cmdLine));
    }


    @Override
    protected void attachBaseContext(Context base)
    {
        // This activity's resources resolve against the configuration built here: a copy of the
        // base configuration with only the locale replaced.
        Locale locale = new Locale("<LANGUAGE CODE>", "<COUNTRY CODE>");
        Resources resources = base.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        Context ctx = base.createConfigurationContext(configuration);
        super.attachBaseContext(ctx);
    }

    public String getLocale()
    {
        // Reports the JVM default locale in language_COUNTRY form; Configuration.setLocale in
        // attachBaseContext does not change this default.
        return Locale.getDefault().toString();
    }

    public int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getOsBuildID()
    {
        return Build.ID;
    }
    public String getSimOperatorName()
    {
        // Stays empty when no SIM is ready or the telephony lookup throws.
        String retVal = "";
        try
        {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if(tm.getSimState() == TelephonyManager.SIM_STATE_READY)
                retVal = tm.getSimOperatorName();
        }catch (Exception ex){}
        return retVal;
    }

    /**
     * Asks the downloader library to start its service only if expansion files are needed; the
     * PendingIntent reopens this activity from the download notification. When a download starts,
     * a client stub connects so the state and progress callbacks below begin arriving.
     */
    public void fetchOBB()
    {
        try {

                Log.i(LOG_TAG, "fetchOBB");
                // Build the intent that launches the Activity
                Context context = getApplicationContext();
                Intent launchIntent = new Intent(context, getClass());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Request to start the download
                int startResult = DownloaderClientMarshaller
                        .startDownloadServiceIfRequired(this, pendingIntent,
                                UnityDownloaderService.class);

                Log.i(LOG_TAG, "startResult:"+startResult);

                // With NO_DOWNLOAD_REQUIRED no stub is made, so the progress getters keep their
                // initial zeros and no callbacks arrive.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    Log.i(LOG_TAG, "startDownload");

                    // create a stub for our downloader service.
                    downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);

                    if (null != downloaderClientStub) {
                        // Start the connection with the downloader service.
                        downloaderClientStub.connect(this);
                        islisteningDownload = true;
                    }
                }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }

    }

    /**
     * Reads the named asset from the app's assets as UTF-8 text into one buffer sized by
     * available(). Any failure, such as a missing asset, is logged and yields an empty string.
     */
    public String getObbFileHash(String assetName)
    {
        try
        {
            try (InputStream stream = getAssets().open(assetName)) {
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                return new String(buffer, "utf8");
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "getObbFileHash Failed!, msg: " + e.getMessage());
            return "";
        }
    }

    /**
     * True only for PERMISSION_GRANTED; the raw check result is logged.
     */
    public boolean hasPermission(String permission)
    {
        int requestPermission = checkSelfPermission(permission);

        Log.i(LOG_TAG, "[requestPermision] hasPermission: "+permission+", "+requestPermission);

        return requestPermission == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Requests only when the permission is not yet granted. Both branches make the same request
     * with code 100 and differ only in the log line; the answer is just logged in
     * onRequestPermissionsResult.
     */
    public void requestPermission(String permission)
    {
        if(false == hasPermission(permission))
        {
            if (shouldShowRequestPermissionRationale(permission))
            {
                Log.i(LOG_TAG, "[requestPermision] start request permission(shouldShowRequestPermissionRationale): " + permission);
                requestPermissions(new String[]{permission}, 100);
            }
            else
            {
                Log.i(LOG_TAG, "[requestPermision] start request permission: " + permission );
                requestPermissions(new String[]{permission}, 100);
            }
        }
    }
    /**
     * Returns 1 or 0 instead of a boolean. Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a
     * runtime permission, so the result is always 1; from 33 on, it is 1 only when the permission
     * is granted.
     */
    public int isNotificationEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if(hasPermission(POST_NOTIFICATIONS))
            {
                return 1;
            }
        }
        else
        {
            return 1;
        }
        return 0;
    }
    /**
     * Does nothing below API 33, where no runtime request exists.
     */
    public void requestNotificationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            requestPermission(POST_NOTIFICATIONS);
        }
    }
    public float getDownloadProgress()
    {
        return downloadProgress;
    }
    public long getDownloadedBytes()
    {
        return downloadedBytes;
    }
    public long getDownloadTotalBytes()
    {
        return downloadTotalBytes;
    }
    /**
     * Returns "id|type", or just the id when the type is missing, then clears both so the same
     * launch is reported only once. For example, id "42" with type "daily" gives "42|daily", and a
     * second call returns null.
     */
    public String getNotificationId()
    {
        if(notificationId == null)
        {
            return null;
        }
        else
        {
            String id = notificationId;
            if(notificationType != null)
            {
                id = id + "|" + notificationType;
            }
            notificationId = null;
            notificationType = null;
            return id;
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. Each button is added only for a
     * non-empty label and reports its press to Unity's NativeUIManager object.
     */
    public void showAlert(final String title, final String message, final String positive, final String negative)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        // Add the buttons
        if (positive != null && positive.length() != 0)
        {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UnityPlayer.UnitySendMessage("NativeUIManager", "OnAlertPositive", "");
                }
            });
        }
        if (negative != null && negative.length() != 0)
        {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    UnityPlayer.UnitySendMessage("NativeUIManager", "OnAlertNegative", "");
                }
            });
        }

        // Create and show the AlertDialog
        builder.show();
    }

    public void showWebView(String url)
    {
        Intent intent = new Intent(this, MTWebviewActivity.class);
        intent.putExtra(MTWebviewActivity.PARAM_STRING_WEB_VIEW_URL, url);
        safedk_MTUnityPlayerActivity_startActivity_996a7bcffb7074fa92972d0007d6977c(this, intent);
    }

    /**
     * Files are shared as content URIs from a FileProvider whose authority is the package name
     * plus ".provider", which must match a provider declared for the app. Any exception, such as a
     * path outside the provider's configured roots, is sent to Unity as OnShareError.
     */
    public void nativeShare(String[] filePaths, String[] mimeTypes, String subject, String text, String title)
    {
        try
        {
            Context context = getApplicationContext();
            String authority = context.getPackageName() + ".provider";
            String mimeType = mimeTypes.length > 0 ? mimeTypes[0] : "*/*";

            Intent intent = new Intent();
            if (subject != null && !subject.isEmpty())
            {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (text != null && !text.isEmpty())
            {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if (title != null && !title.isEmpty())
            {
                intent.putExtra(Intent.EXTRA_TITLE, title);
            }

            String action = Intent.ACTION_SEND;
            int fileCount = filePaths.length;
            // With no files this is a plain-text ACTION_SEND of subject and text; one file goes as
            // a single EXTRA_STREAM; more go as ACTION_SEND_MULTIPLE with a URI list.
            if (fileCount == 0)
            {
                mimeType = "text/plain";
            }
            else if (fileCount == 1)
            {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, authority, new File(filePaths[0])));
            }
            else
            {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < fileCount; i++)
                {
                    uris.add(FileProvider.getUriForFile(context, authority, new File(filePaths[i])));
                    // Fall back to a generic type when the files have different types
                    if (!"*/*".equals(mimeType) && !Objects.equals(mimeType, mimeTypes[i]))
                    {
                        mimeType = "*/*";
                    }
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                action = Intent.ACTION_SEND_MULTIPLE;
            }

            intent.setAction(action);
            intent.setType(mimeType);
            // Lets the app picked in the chooser read the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser gets an IntentSender from NativeShareReceiver for the chosen action, and
            // SHARE_REQUEST_CODE tags the result.
            safedk_MTUnityPlayerActivity_startActivityForResult_e02080a8774d4eda34c188af5a4c6e9e(this,
                    Intent.createChooser(intent, title, NativeShareReceiver.GetIntentSender(context, action)),
                    SHARE_REQUEST_CODE);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "nativeShare exception: " + e.toString());
            UnityPlayer.UnitySendMessage("NativeShareCallBack", "OnShareError", e.toString());
        }
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        Log.i(LOG_TAG, "onDownloadStateChanged newState:"+newState);
        // Only STATE_COMPLETED tears down the connection. The four in-progress states are ignored,
        // and every other state, unknown ones included, asks the service to continue.
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                // Disconnects only if connected, since onStop may already have done so. Stub and
                // proxy are then dropped so onResume does not reconnect.
                if (downloaderClientStub != null)
                {
                    if(islisteningDownload)
                    {
                        downloaderClientStub.disconnect(this);
                    }
                    downloaderClientStub = null;
                }
                if (remoteService != null)
                {
                    remoteService = null;
                }

                // While paused, completion makes no refresh.
                if(isPaused == false) {
                    refresh();
                }

                break;
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_DOWNLOADING:
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            default:

                remoteService.requestContinueDownload();
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {

        Log.i(LOG_TAG, "onDownloadProgress mOverallProgress:"+progress.mOverallProgress+ " mOverallTotal:"+progress.mOverallTotal);

        // Fraction of bytes done: 25 MB of 100 MB gives 0.25. The raw byte counts are kept for the
        // other getters.
        downloadProgress = (float)progress.mOverallProgress/progress.mOverallTotal;
        downloadedBytes = progress.mOverallProgress;
        downloadTotalBytes = progress.mOverallTotal;
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        Log.i(LOG_TAG, "onServiceConnected Start");
        // The proxy wraps the service's Messenger; sending the stub's own Messenger back tells the
        // service where to deliver state and progress callbacks.
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
        Log.i(LOG_TAG, "onServiceConnected finish");
    }

    @Override
    protected void onResume()
    {
        Log.i(LOG_TAG, "onResume");
        // Reconnects a stub that onStop disconnected, only while a download is being tracked.
        if (downloaderClientStub != null && islisteningDownload == false)
        {
            downloaderClientStub.connect(this);
            islisteningDownload = true;
        }
        super.onResume();

        // Clearing isRefreshing here lets a later refresh launch MTBlankActivity again.
        isPaused = false;
        isRefreshing = false;

        Log.i(LOG_TAG, "onResume finish isPaused:"+isPaused);
    }

    @Override
    protected void onPause()
    {
        Log.i(LOG_TAG, "onPause");
        super.onPause();

        // While this is true, download completion skips refresh.
        isPaused = true;
        Log.i(LOG_TAG, "onPause finish isPaused:"+isPaused);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent == null)return;

        Log.e(LOG_TAG, "MTUnityPlayerActivity onNewIntent");

        // The intent is copied to the forwarding service as a RECEIVE action, with its extras and
        // data, only when that class is present and the extras carry a message id under either key
        // plus EXTRA_FROM.
        Class<?> messageForwardingService = getFirebaseMessageForwardingServiceClass();
        if (messageForwardingService != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String originalMessageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
                if (originalMessageId == null) {
                    originalMessageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
                }

                if (originalMessageId != null && extras.getString(EXTRA_FROM) != null) {
                    Intent forwardIntent = new Intent(this, messageForwardingService);
                    forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    forwardIntent.putExtras(intent);
                    forwardIntent.setData(intent.getData());
                    startService(forwardIntent);
                }
            }
        }

        // The overridden setIntent also reports notification extras and deep links to Unity.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only logs each result. grantResults is checked against the index because it can be
        // shorter than permissions, as with an interrupted request.
        for(int i=0; i<permissions.length; ++i)
        {
            if(permissions[i] != null && grantResults.length > i)
            {
                Log.i(LOG_TAG, "[requestPermision] onRequestPermissionsResult: "+permissions[i]+", "+grantResults[i]);
            }
        }
    }

    @Override
    protected void onStop()
    {
        Log.i(LOG_TAG, "onStop");
        // Disconnects so no download callbacks arrive while stopped; onResume reconnects.
        if (downloaderClientStub != null && islisteningDownload == true)
        {
            downloaderClientStub.disconnect(this);
            islisteningDownload = false;
        }
        super.onStop();
    }

    /**
     * Unlike onCreate, which keeps the ids for getNotificationId, this sends them straight to
     * Unity's "(singleton) NotificationManager" object as "id|type" and clears the fields. It then
     * handles any data Uri as a deep link.
     */
    @Override
    public void setIntent (Intent newIntent)
    {
        super.setIntent(newIntent);

        notificationId = newIntent.getStringExtra("id");
        notificationType = newIntent.getStringExtra("type");
        Log.i(LOG_TAG, "MTUnityPlayerActivity setIntent notificationId:"+notificationId +", notificationType: "+notificationType);
        if(notificationId != null)
        {
            String id = notificationId;
            if(notificationType != null)
            {
                id = id + "|" + notificationType;
            }

            UnityPlayer.UnitySendMessage("(singleton) NotificationManager", "LaunchFromNotification", id);
            notificationId = null;
            notificationType = null;
        }

        Uri uriData = newIntent.getData();
        HandleDeeplink(uriData);
    }


    /**
     * Logs the call through Logger, ignores a null intent, then starts the activity.
     */
    public static  void safedk_MTUnityPlayerActivity_startActivity_996a7bcffb7074fa92972d0007d6977c(MTUnityPlayerActivity mtUnityPlayerActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zenrevia/mansion/unity/MTUnityPlayerActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;

        mtUnityPlayerActivity.startActivity(intent);
    }

    /**
     * Works like the method above, but calls startActivityForResult with the given request code.
     */
    public static  void safedk_MTUnityPlayerActivity_startActivityForResult_e02080a8774d4eda34c188af5a4c6e9e(MTUnityPlayerActivity mtUnityPlayerActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zenrevia/mansion/unity/MTUnityPlayerActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;

        mtUnityPlayerActivity.startActivityForResult(intent, requestCode);
    }
}
