package it.bratetro.winetlauncher;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.bratetro.winetlauncher.core.WebAppInterface;

/**
 * Shows the web page of the device whose address MainActivity hands in the "device_url" extra.
 */
public class WebViewActivityEvo extends AppCompatActivity {

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);

        // The page's script needs JavaScript on to reach the "Android" bridge below.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links of the device page open inside this view, not in the browser.
        webView.setWebViewClient(new WebViewClient());
        // The device page calls Android.androidAlert(text) to show a dialog.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.loadUrl("http://" + getIntent().getStringExtra("device_url"));
    }
}
