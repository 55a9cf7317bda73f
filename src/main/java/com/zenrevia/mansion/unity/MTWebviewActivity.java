/*
 * Activity whose whole content is one WebView, which loads the address passed in the launching
 * intent.
 */
package com.zenrevia.mansion.unity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class MTWebviewActivity extends AppCompatActivity {

    /**
     * Intent extra key whose string value onCreate hands to loadUrl.
     */
    public static String PARAM_STRING_WEB_VIEW_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(getBaseContext());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(PARAM_STRING_WEB_VIEW_URL));
    }
}
