package it.bratetro.winetlauncher.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    private Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Show an alert dialog from the web page
     */
    @JavascriptInterface
    public void androidAlert(String text) {
        DialogBox dialogBox = new DialogBox();
        dialogBox.dialogBox(text, "I get it", "", mContext);
    }
}
