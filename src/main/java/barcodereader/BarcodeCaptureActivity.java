/*
 * Shows a full-screen preview from the back camera, feeds its frames to a barcode detector and
 * finishes with the first barcode found as the result. The camera can start only once two things
 * are in place: the preview surface, which arrives through surfaceCreated, and the camera
 * permission, which may arrive later through onRequestPermissionsResult. Both callbacks call
 * startCameraSource, which does nothing until both are present, so whichever comes last starts the
 * camera. surfaceDestroyed stops the camera and onDestroy releases it. Detections come in on the
 * detector's thread and are handed to the UI thread before the activity finishes.
 */
package barcodereader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Shows the camera preview and returns the first barcode detected in the result extra "Barcode".
 */
public class BarcodeCaptureActivity extends AppCompatActivity
        implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();
    /**
     * Request code that lets onRequestPermissionsResult tell the reply to this camera request
     * apart from any other.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Intent extra read when the camera is built; if it is absent, auto-focus stays off.
     */
    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String BARCODE = "Barcode";

    /**
     * Built in onCreate, but only started once startCameraSource finds both the surface and the
     * permission in place.
     */
    private CameraSource cameraSource;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; startCameraSource treats it as
     * the signal that the surface is ready.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(this);
        cameraSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(getIntent().getBooleanExtra(AUTO_FOCUS, false))
                .build();

        // If the permission is already granted, nothing starts here; surfaceCreated starts the
        // camera instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults means the request was interrupted, so it counts as a refusal. On a
        // refusal the camera is never started.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts the preview once both the camera permission and the preview surface are there.
     */
    private void startCameraSource() {
        if (surfaceHolder == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // A failed start is only logged and the activity stays open.
            cameraSource.start(surfaceHolder);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCameraSource();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before stopping, so a permission reply that comes later cannot start the camera
        // on a surface that is gone.
        surfaceHolder = null;
        cameraSource.stop();
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Empty batches are skipped and the detector keeps delivering.
        if (barcodes.size() == 0) return;
        // SparseArray keeps its keys in ascending order, so index 0 is the barcode with the
        // smallest key; any other barcodes in the same frame are dropped.
        Barcode barcode = barcodes.valueAt(0);
        // Detections arrive on the detector's thread; the result is handed back on the UI thread.
        runOnUiThread(() -> {
            // More batches can queue runnables before finish takes effect; this check keeps the
            // first result from being overwritten.
            if (isFinishing()) return;
            setResult(RESULT_OK, new Intent().putExtra(BARCODE, barcode));
            finish();
        });
    }

    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.release();
    }
}
