/*
 * Full-screen, title-less activity with immersive system bars that, when started with the
 * autoFinish extra set to true, finishes itself as soon as it starts. MTUnityPlayerActivity
 * launches it that way, so launching it sends the caller through a pause and a resume.
 */
package com.zenrevia.mansion.unity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MTBlankActivity extends Activity {

    public static String PARAM_B_AUTO_FINISH = "autoFinish";
    private static final String LOG_TAG = "[MTUnityPlayerActivity]";
    boolean autoFinish = false;

    private void hideSystemNavigationBar() {
        final int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the window is set up; it defaults to false, and then the activity stays
        // open.
        autoFinish = getIntent().getBooleanExtra(PARAM_B_AUTO_FINISH, false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemNavigationBar();
    }
    @Override
    protected void onStart() {
        super.onStart();
        if(autoFinish)
        {
            // Finishing in onStart, before the activity resumes, ends it right after it is shown.
            finish();
        }
    }
}
