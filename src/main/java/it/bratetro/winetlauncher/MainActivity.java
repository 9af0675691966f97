/*
 * Launcher screen that finds a device on the local network and opens it. While resumed, a
 * two-second timer keeps redrawing a status line from the Wi-Fi and connectivity state. Between
 * onStart and onStop, a Wi-Fi network callback binds the process to an available Wi-Fi network and
 * sets wifiFound. A DiscoverDeviceTask is started in onCreate, from the find-again button, or
 * after a QR code has connected Wi-Fi; it runs LAN discovery only when wifiFound is set, then
 * opens the single result, offers a choice among several, or shows the fallback options. Opening a
 * device hands its address to ConnectToDeviceTask, which launches the web view activity and
 * finishes this one.
 */
package it.bratetro.winetlauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import barcodereader.BarcodeCaptureActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.vision.barcode.Barcode;
import com.thanosfisherman.wifiutils.WifiUtils;

import it.bratetro.winetlauncher.core.DiscoveryHelper;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the barcode scanner; onActivityResult reacts only to results carrying it.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Used as both the length and the tick interval of the refresh timer, so the status is redrawn
     * about every two seconds.
     */
    private static final int COUNT_DOWN_MILLIS = 2000;


    @BindView(R.id.btOpenDevice)
    Button btOpenDevice;
    @BindView(R.id.tvMessage)
    TextView tvMessage;
    @BindView(R.id.waitLayout)
    ViewGroup waitLayout;
    @BindView(R.id.actionsLayout)
    ViewGroup actionsLayout;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.options)
    ViewGroup options;

    private RecyclerView rv;

    /**
     * Set in onPause and cleared in onResume; while true, the refresh timer does not restart
     * itself after finishing.
     */
    private boolean paused = false;
    /**
     * Filled on first use by initializeWiFiManager, which updateStatus already triggers in
     * onCreate.
     */
    private WifiManager wifiManager = null;
    /**
     * Set by the network callback when a Wi-Fi network becomes available, and read by
     * DiscoverDeviceTask to decide whether to run LAN discovery; nothing here sets it back to
     * false.
     */
    private boolean wifiFound = false;
    private CountDownTimer timerRefreshWiFiInfo;
    private ConnectivityManager connectivityManager;
    /**
     * Lets async task results that arrive after onDestroy return without touching the views.
     */
    private boolean activityDestroyed = false;


    /**
     * A single instance, so the same object registered in onStart can be unregistered in onStop.
     */
    private final CustomNetworkCallback networkCallback = new CustomNetworkCallback();



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Asks for fine location up front; request code 555 is the one onRequestPermissionsResult
        // matches. Reading the connected SSID needs location permission on recent Android
        // versions.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION},
                555);
        WifiUtils.enableLog(true);


        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        // One-shot timer that restarts itself from onFinish, forming a polling loop; onResume
        // starts it and the paused flag ends it.
        timerRefreshWiFiInfo = new CountDownTimer(COUNT_DOWN_MILLIS, COUNT_DOWN_MILLIS) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                updateStatus();
                // Not restarting while paused stops the loop after onPause.
                if(!paused) {
                    timerRefreshWiFiInfo.start();
                }
            }
        };


        // The fallback options stay hidden until discovery or a connection attempt fails.
        options.setVisibility(ViewGroup.GONE);

        updateStatus();

        // Discovery starts before onStart registers the network callback; its one-second wait
        // gives the callback a chance to set wifiFound.
        new DiscoverDeviceTask().execute();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 555) {
            int i = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts the polling that the paused flag let lapse.
        timerRefreshWiFiInfo.start();
    }

    /**
     * Picks one of four messages. Wi-Fi takes priority, so when the radio is enabled the
     * data-connection check is skipped even if no Wi-Fi network is joined.
     */
    private void updateStatus() {

        if(isWiFiActive()) {
            String wiFiName = getWiFiName();
            // The device-network message is shown when the joined SSID has the prefix checked in
            // isDeviceWiFiActive.
            if(isDeviceWiFiActive()) {
                tvMessage.setText(getString(R.string.message_device_wifi_active, wiFiName));
            } else {
                tvMessage.setText(getString(R.string.message_wifi_active, wiFiName));
            }
        } else if(isNetworkAvailable()){
            tvMessage.setText(R.string.message_data_connection_available);
        } else {
            tvMessage.setText(R.string.message_no_connection_available);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Checked by DiscoverDeviceTask.onPostExecute, which can finish after the activity is
        // gone.
        activityDestroyed = true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True for any connected active network, Wi-Fi or mobile; a null result means there is no
        // active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Caches the system WifiManager from the application context so later calls reuse it; every
     * Wi-Fi helper calls this before using the field.
     */
    private WifiManager initializeWiFiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    private boolean isWiFiActive() {
        WifiManager wifiManager = initializeWiFiManager();
        return wifiManager.isWifiEnabled();
    }

    /**
     * True only when the joined network's name starts with the device prefix; any exception counts
     * as false.
     */
    private boolean isDeviceWiFiActive() {
        try {
            initializeWiFiManager();

            String ssid = getWiFiName();
            if(ssid == null) return false;

            // getSSID wraps names in double quotes when they decode as UTF-8, so the quotes are
            // stripped and the name is upper-cased before the prefix test. For example, a quoted
            // "home" becomes HOME and fails the test.
            ssid = ssid.toUpperCase().replace("\"", "");
            return ssid.startsWith("WINET");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the SSID only when Wi-Fi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; otherwise it returns null, which isDeviceWiFiActive treats as not
     * connected.
     */
    private String getWiFiName() {
        initializeWiFiManager();
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                // OBTAINING_IPADDR is accepted so that a network still waiting for its address
                // already counts as joined.
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return null;
    }

    @OnClick(R.id.findAgain)
    void findAgain() {
        new DiscoverDeviceTask().execute();
    }

    @OnClick(R.id.cloud)
    void cloud() {
        // Passes false, so openURL opens the cloud address outside the app and closes this screen.
        openURL(getString(R.string.winet_cloud_url), false);
    }

    @OnClick(R.id.qrCode)
    void qrCode() {
        // With Wi-Fi off, the user is asked first; only confirming enables Wi-Fi and opens the
        // scanner, while cancel does nothing.
        if(wifiManager != null && !wifiManager.isWifiEnabled()) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog))
                    .setMessage(getString(R.string.wifi_enabling))
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                        wifiManager.setWifiEnabled(true);
                        scanQrCode();
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel), null)
                    .show();
        } else {
            scanQrCode();
        }
    }

    /**
     * The scanner's result comes back in onActivityResult under RC_BARCODE_CAPTURE; the two extras
     * ask for autofocus on and flash off.
     */
    private void scanQrCode() {
        Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);

        startActivityForResult(intent, RC_BARCODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == RC_BARCODE_CAPTURE) {
            // Going back from the scanner returns no data, hence no barcode.
            Bundle extras = data == null ? null : data.getExtras();
            Barcode barcode  = extras == null ? null : (Barcode) extras.get("Barcode");
            if(barcode != null) {
                // The QR text is expected as "SSID PASSWORD" separated by a space; quotes are
                // removed from each part. A code with fewer than two parts is ignored, and spaces
                // inside either part split it wrongly.
                String[] r = barcode.displayValue.split(" ");
                // For example, "Lab key1" gives r = [Lab, key1], while a value with no space gives
                // one part and returns here.
                if(r.length < 2) return;
                // Switches to the progress view while connecting; checkResult decides what is
                // shown next.
                options.setVisibility(ViewGroup.GONE);
                progressBar.setVisibility(ViewGroup.VISIBLE);
                connectWithWpa(r[0].replace("\"",""), r[1].replace("\"",""));
            }
        }
    }


    /**
     * WifiUtils joins the WPA network asynchronously and reports success or failure to
     * checkResult.
     */
    private void connectWithWpa(String ssid, String password) {
        WifiUtils.withContext(getApplicationContext())
                .connectWith(ssid, password)
                .onConnectionResult(this::checkResult)
                .start();
    }

    /**
     * Success reruns discovery on the newly joined network; failure brings back the options and
     * hides the progress bar.
     */
    private void checkResult(boolean result) {
        if(result) {
            findAgain();
        } else {
            options.setVisibility(ViewGroup.VISIBLE);
            progressBar.setVisibility(ViewGroup.GONE);
        }
    }

    /**
     * When webView is true, the given address opens inside WebViewActivityEvo under the extra
     * device_url; when false, the cloud URL resource opens with ACTION_VIEW. Either way this
     * activity then finishes, so going back does not return to it.
     */
    private void openURL(String url, boolean webView) {
        Intent intent = null;
        if (webView) {
            intent = new Intent(this, WebViewActivityEvo.class);
            intent.putExtra("device_url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, 	Uri.parse(getString(R.string.winet_cloud_url)) );
        }
        startActivity(intent);
        finish();
    }

    private Boolean permisionLocationOn() {
        if(Build.VERSION.SDK_INT >= 23) {
            return true;
        } else {
            return true;
        }

    }


    private void setLocationPermission() {
        if(Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] perms = { Manifest.permission.ACCESS_COARSE_LOCATION };
                requestPermissions(perms, 1001);
            }
        }
    }


    private Boolean checkLocationTurnOn() {
        boolean isTurnOn = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= 23 && hasPermission && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
            builder.setMessage(getString(R.string.turn_gps_on))
                    .setPositiveButton(
                            getString(R.string.ok),
                            (dialog, id) -> MainActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
            .setNegativeButton(getString(R.string.dialog_cancel), (dialog, id) -> {
                    });
            builder.show();
        } else {
            isTurnOn = true;
        }
        return isTurnOn;
    }

    public boolean canConnectToCloud(String address) {
        try {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(3000);
            connection.connect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the found devices by MAC address in a non-cancelable single-choice dialog; cancel
     * closes the activity, and a pick connects to that device's IP.
     */
    private void displaySelectionDialog(HashMap<String, DiscoveryHelper.ResponseItem> items) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.select_device_from_list);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

        List<DiscoveryHelper.ResponseItem> values = new ArrayList<>(items.values());
        for (DiscoveryHelper.ResponseItem response : values) {
            arrayAdapter.add(response.macAddress);
        }

        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });

        alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item text is used as the map key, so this lookup relies on the map being
                // keyed by each item's macAddress.
                String key = arrayAdapter.getItem(which);
                dialog.dismiss();
                new ConnectToDeviceTask().execute(items.get(key).ip);
            }
        });

        alertDialog.show();
    }

    /**
     * Runs LAN discovery off the main thread and routes the outcome: null means no Wi-Fi was
     * reported; otherwise the map size picks the path.
     */
    @SuppressLint("StaticFieldLeak")
    private class DiscoverDeviceTask extends AsyncTask<Void, Void, HashMap<String, DiscoveryHelper.ResponseItem>> {

        @Override
        protected HashMap<String, DiscoveryHelper.ResponseItem> doInBackground(Void... voids) {
            try {
                // Short delay so the network callback can report Wi-Fi before wifiFound is read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Without an available Wi-Fi network, no discovery runs and null is returned.
            if(wifiFound) {
                return new DiscoveryHelper(getApplicationContext()).lanDiscovery();
            }

            return null;

        }


        @Override
        protected void onPreExecute() {
            // Disabled so the open button cannot be used while discovery runs; onPostExecute
            // enables it again.
            btOpenDevice.setEnabled(false);
            options.setVisibility(ViewGroup.GONE);
            progressBar.setVisibility(ViewGroup.VISIBLE);
        }

        @Override
        protected void onPostExecute(final HashMap<String, DiscoveryHelper.ResponseItem> response) {

            // The task can outlive the activity; returning early avoids touching its views.
            if(activityDestroyed) return;

            btOpenDevice.setEnabled(true);

            if(response == null) {
                // A null address makes ConnectToDeviceTask show the fallback options.
                new ConnectToDeviceTask().execute((String) null);
                return;
            }

            switch (response.size()) {
                case 0: {
                    // Nessun dispositivo trovato
                    progressBar.setVisibility(ViewGroup.GONE);
                    options.setVisibility(ViewGroup.VISIBLE);

                    break;
                }

                // With exactly one device, its IP is opened directly; the return skips the
                // trailing re-enable, which was already done above.
                case 1: {

                    // Solo un dispositivo trovato, visualizzo la relativa pagina

                    Map.Entry<String,DiscoveryHelper.ResponseItem> entry = response.entrySet().iterator().next();

                   new ConnectToDeviceTask().execute(entry.getValue().ip);


                    return;
                }

                // With two or more devices, the user picks one by MAC address.
                default: {

                    displaySelectionDialog(response);
                    break;
                }

            }


            btOpenDevice.setEnabled(true);
        }
    }

    /**
     * Carries the address through doInBackground to onPostExecute. Because useWebView is true, a
     * non-null address opens in the web view; null shows the options instead.
     */
    @SuppressLint("StaticFieldLeak")
    private class ConnectToDeviceTask extends AsyncTask<String, Void, String> {

        private boolean useWebView = true;

        @Override
        protected String doInBackground(String... strings) {

            String address = null;

            // execute((String) null) still passes a one-element array, so strings[0] exists and is
            // null.
            if(strings[0] != null) {
                address = strings[0];
            }
            
            return address;
        }

        @Override
        protected void onPostExecute(final String address) {

            if(address != null) {
               openURL(address, useWebView);
            } else {
                progressBar.setVisibility(ViewGroup.GONE);
                options.setVisibility(ViewGroup.VISIBLE);
            }

        }
    }

    /**
     * Asks for callbacks only for networks with Wi-Fi transport, so mobile data never sets
     * wifiFound.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void registerNetworkCallback() {
        Log.v(TAG, "registerNetworkCallback");
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void unregisterNetworkCallback() {
        Log.v(TAG, "unregisterNetworkCallback");
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        // Network callbacks need API 21. On older versions wifiFound is never set, so discovery
        // there always ends in the options.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetworkCallback();
        }

    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();

        // Unregisters the same instance registered in onStart, keeping the pair balanced across
        // start and stop cycles.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unregisterNetworkCallback();
        }

    }

    /**
     * Its callbacks arrive on a ConnectivityManager thread, not the main thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class CustomNetworkCallback extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            Log.v(TAG, "onAvailable");
            // Binding first means sockets the process opens afterwards, including those of a
            // discovery that wifiFound enables, go over this Wi-Fi network.
            bindProcessToNetwork(network);
            wifiFound = true;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {

                }
            });

        }

        @Override
        public void onLost(Network network) {
            Log.v(TAG, "onLost");
            // Passing null removes the binding, so traffic returns to the system default network.
            bindProcessToNetwork(null);
        }

        private void bindProcessToNetwork(Network n) {
            Log.v(TAG, "bindProcessToNetwork: " + n);
            // From API 23 the instance method is used; earlier versions use the static call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.bindProcessToNetwork(n);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(n);
            }
        }
    }



}
