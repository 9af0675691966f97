package it.bratetro.winetlauncher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import barcodereader.BarcodeCaptureActivity;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    /** The launcher after its first discovery, which finds no Wi-Fi network and shows the options. */
    private static MainActivity launcherShowingOptions() throws InterruptedException {
        // No Wi-Fi network is reported, so the first discovery ends with the options shown.
        MainActivity activity = LauncherTest.start(false);
        Phone.waitFor(() -> activity.options.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static IntentForResult scannerIntent(MainActivity activity) {
        IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // Also takes the plain started-activity queue, so later page checks do not see the
        // scanner.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The defaults given are the opposite of what is expected, so a missing extra fails the
        // check.
        assertTrue(scanner.intent.getBooleanExtra("AutoFocus", false));
        assertFalse(scanner.intent.getBooleanExtra("UseFlash", true));
        return scanner;
    }

    /** Runs the scanner as the launcher started it and hands its result back to the launcher. */
    private static void scan(MainActivity activity, IntentForResult scanner, String qrText) {
        // Granted before setup, so onCreate does not ask for the permission and surfaceCreated can
        // start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanner.intent).setup().get();
        if (qrText != null) {
            Barcode barcode = new Barcode();
            barcode.displayValue = qrText;
            SparseArray<Barcode> detected = new SparseArray<>();
            detected.put(0, barcode);
            // Robolectric's test thread is the UI thread, so runOnUiThread runs the result code at
            // once and the activity is finishing by the next check.
            capture.receiveDetections(new Detector.Detections<>(detected, new Frame.Metadata(), true));
        } else {
            // Back finishes the scanner with the default RESULT_CANCELED and no result intent.
            capture.onBackPressed();
        }
        assertTrue(capture.isFinishing());
        // Delivers the scanner's result code and intent to the launcher's onActivityResult.
        shadowOf(activity).receiveResult(scanner.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void scannedDeviceCodeJoinsItsWifiAndSearchesAgain() throws Exception {
        Phone.wifi("HOME");
        MainActivity activity = launcherShowingOptions();
        LauncherTest.click(activity, R.id.qrCode);

        try (DeviceStandIn device = new DeviceStandIn("WiNET 127.0.0.2 AC:DE:48:00:00:01")) {
            scan(activity, scannerIntent(activity), "\"WINET_AP\" \"s3cret\"");
            WifiConfiguration joined = Phone.wifiManager().getConfiguredNetworks().get(0);
            assertEquals("\"WINET_AP\"", joined.SSID);
            assertEquals("\"s3cret\"", joined.preSharedKey);
            assertTrue(shadowOf(Phone.wifiManager()).isNetworkEnabled(joined.networkId));
            // The options are hidden while the join and the new search run.
            assertEquals(View.GONE, activity.options.getVisibility());
            // The device's Wi-Fi comes up and the new discovery finds the device.
            Phone.reportWifiNetwork();
            LauncherTest.assertDevicePage(activity, "127.0.0.2");
        }
    }

    @Test
    public void wifiOffAsksToSwitchItOnFirst() throws Exception {
        Phone.wifi(null);
        MainActivity activity = launcherShowingOptions();

        LauncherTest.click(activity, R.id.qrCode);
        // With Wi-Fi off, the button first asks to switch it on; answering no leaves Wi-Fi off and
        // starts no scanner.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Phone.wifiManager().isWifiEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        LauncherTest.click(activity, R.id.qrCode);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is checked by its wifi_enabling message; answering yes switches Wi-Fi on and
        // then starts the scanner.
        assertEquals(activity.getString(R.string.wifi_enabling), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(Phone.wifiManager().isWifiEnabled());
        scannerIntent(activity);
    }

    @Test
    public void scannerBackBadCodeOrFailedJoinLeavesTheOptions() throws Exception {
        Phone.wifi("HOME");
        MainActivity activity = launcherShowingOptions();

        LauncherTest.click(activity, R.id.qrCode);
        scan(activity, scannerIntent(activity), null);
        assertEquals(View.VISIBLE, activity.options.getVisibility());
        // Backing out of the scanner configures no network and keeps the options.
        assertTrue(Phone.wifiManager().getConfiguredNetworks().isEmpty());

        // A code without the space between SSID and password is not a device code.
        LauncherTest.click(activity, R.id.qrCode);
        scan(activity, scannerIntent(activity), "WINET_AP");
        assertEquals(View.VISIBLE, activity.options.getVisibility());
        assertTrue(Phone.wifiManager().getConfiguredNetworks().isEmpty());

        shadowOf(Phone.wifiManager()).setAddNetworkFailure();
        LauncherTest.click(activity, R.id.qrCode);
        scan(activity, scannerIntent(activity), "WINET_AP s3cret");
        assertEquals(View.VISIBLE, activity.options.getVisibility());
        // A failed join puts the options back and hides the progress bar.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void scannerAsksForTheCameraBeforeStartingIt() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera with id 1 exists, so the last opened camera id shows whether the scanner
        // opened it.
        ShadowCamera.addCameraInfo(1, back);
        // No camera permission has been granted, so onCreate requests it.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        capture.surfaceCreated(new SurfaceView(capture).getHolder());
        // The surface is ready but the permission is still missing, so startCameraSource returns
        // without opening the camera.
        assertNotEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
