/*
 * Shows one web page in a WebView under a title bar whose close button plays a click sound and
 * finishes. Subclasses choose the address by overriding pageAddress, which onCreate reads once
 * after the views are set up. The back key steps back through the WebView's history before it
 * leaves the screen.
 */
package com.garratec.abctest;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Web search page. Activity_EnWeb and Activity_UpdateWeb are the same screen on other addresses;
 * the title is the activity's label.
 */
public class Activity_SoWeb extends Activity {
    WebView webView;

    protected String pageAddress() {
        return "https://wap.sogou.com/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ((TextView) findViewById(R.id.title_text)).setText(getTitle());
        findViewById(R.id.title_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalApp.playsoundeffect("didi");
                finish();
            }
        });
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, followed links would open in an outside browser instead of this
        // view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(pageAddress());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the activity only once the WebView has no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
