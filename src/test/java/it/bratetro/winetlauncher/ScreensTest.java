/*
 * Robolectric checks of two screens. One checks that WebViewActivityEvo loads its "device_url"
 * over http with JavaScript on, and that the page's Android.androidAlert shows a dialog with a
 * single button. The other checks that BarcodeReader's content root is a FrameLayout.
 */
package it.bratetro.winetlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import it.bratetro.winetlauncher.core.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static View content(android.app.Activity activity) {
        // The first child of android.R.id.content is the view the activity passed to
        // setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void devicePageShowsTheDeviceAndItsAlerts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivityEvo.class)
                .putExtra("device_url", "127.0.0.2");
        WebViewActivityEvo activity = Robolectric.buildActivity(WebViewActivityEvo.class, intent).setup().get();

        WebView webView = (WebView) content(activity);
        assertEquals("http://127.0.0.2", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).androidAlert("Filter to clean");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Filter to clean", shadowOf(dialog).getMessage().toString());
        assertEquals("I get it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void barcodeReaderShowsItsLayout() {
        BarcodeReader activity = Robolectric.buildActivity(BarcodeReader.class).setup().get();
        // Only the type of the content root is checked, not the views inside it.
        assertTrue(content(activity) instanceof FrameLayout);
    }
}
