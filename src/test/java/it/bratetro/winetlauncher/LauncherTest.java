/*
 * Robolectric tests of the launcher, MainActivity. They cover the status line, the path from
 * discovery to the device page, the device chooser dialog or the options, the cloud button and
 * canConnectToCloud. Discovery runs off the main thread, so the tests poll with Phone.waitFor
 * while the main looper runs. The helpers start, click and assertDevicePage are also used by
 * QrCodeTest.
 */
package it.bratetro.winetlauncher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Reply lines that the DeviceStandIn serves, in the "WiNET ip mac label" form.
     */
    private static final String DEVICE_1 = "WiNET 127.0.0.2 AC:DE:48:00:00:01 kitchen";
    private static final String DEVICE_2 = "WiNET 127.0.0.3 AC:DE:48:00:00:02 bath";

    /**
     * Starts the launcher and takes its location permission request off the started screens; with
     * wifiNetwork, Android reports the Wi-Fi network as soon as the launcher registers for it.
     */
    static MainActivity start(boolean wifiNetwork) {
        // Stops after start so the launcher has already registered its network callbacks before a
        // Wi-Fi network is reported to it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        if (wifiNetwork) Phone.reportWifiNetwork();
        MainActivity activity = controller.postCreate(null).resume().visible().get();
        // Takes both started-activity queues off, so later checks see only the screens the
        // launcher opens itself.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).getNextStartedActivityForResult();
        return activity;
    }

    /** Clicks a view and lets ButterKnife's debouncing listener take the next click. */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the looper lets ButterKnife's debouncing listener reset, so it accepts the next
        // click.
        shadowOf(getMainLooper()).idle();
    }

    static void assertDevicePage(MainActivity activity, String ip) throws InterruptedException {
        // The device page is opened once the background discovery has finished, so the test polls
        // instead of checking right away.
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityEvo.class.getName(), page.getComponent().getClassName());
        assertEquals(ip, page.getStringExtra("device_url"));
        // Opening the device page also finishes the launcher.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsFromLaunchIntentAndShowsStatus() throws Exception {
        Phone.wifi("HOME");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms that the manifest makes MainActivity the launch screen.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // No Wi-Fi network is reported, so the launcher shows its options instead of the device
        // page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Android reports the SSID with quotes, and the message repeats them.
        assertEquals(activity.getString(R.string.message_wifi_active, "\"HOME\""), activity.tvMessage.getText().toString());
        // No Wi-Fi network was reported: no scan, the options show.
        Phone.waitFor(() -> activity.options.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void statusLineFollowsTheConnectionEveryTwoSeconds() {
        // An SSID like "winet_01" gives the device Wi-Fi message, while "HOME" gives the plain
        // Wi-Fi message.
        Phone.wifi("winet_01");
        MainActivity activity = start(false);
        assertEquals(activity.getString(R.string.message_device_wifi_active, "\"winet_01\""), activity.tvMessage.getText().toString());

        Phone.wifi("HOME");
        // The status is refreshed on a two-second timer; idleFor moves the looper's clock on by
        // that amount.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.message_wifi_active, "\"HOME\""), activity.tvMessage.getText().toString());

        // Wi-Fi is off but an active network remains, which gives the data connection message.
        Phone.wifi(null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.message_data_connection_available), activity.tvMessage.getText().toString());

        // With no active network at all, the message becomes the no-connection one.
        shadowOf(Phone.connectivityManager()).setActiveNetworkInfo(null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(activity.getString(R.string.message_no_connection_available), activity.tvMessage.getText().toString());
    }

    @Test
    public void oneDeviceOpensItsPage() throws Exception {
        // A single reply opens its page directly, with no chooser dialog.
        Phone.wifi("WINET_01");
        try (DeviceStandIn device = new DeviceStandIn(DEVICE_1)) {
            MainActivity activity = start(true);
            assertDevicePage(activity, "127.0.0.2");
        }
    }

    @Test
    public void severalDevicesAreListedByMac() throws Exception {
        Phone.wifi("HOME");
        // The order of the dialog's items is not fixed, so the check compares them as a set and
        // looks up the IP of whichever MAC was clicked.
        Map<String, String> ipByMac = new HashMap<>();
        ipByMac.put("AC:DE:48:00:00:01", "127.0.0.2");
        ipByMac.put("AC:DE:48:00:00:02", "127.0.0.3");
        try (DeviceStandIn device = new DeviceStandIn(DEVICE_1, DEVICE_2)) {
            MainActivity activity = start(true);
            Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            String second = (String) list.getAdapter().getItem(1);
            assertEquals(ipByMac.keySet(), new HashSet<>(Arrays.asList((String) list.getAdapter().getItem(0), second)));
            shadowOf(list).performItemClick(1);
            assertDevicePage(activity, ipByMac.get(second));

            // Clears the first launcher's dialog, so the next wait sees the second launcher's
            // dialog.
            ShadowDialog.reset();
            MainActivity cancelled = start(true);
            Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the click handlers queued by the cancel button.
            shadowOf(getMainLooper()).idle();
            assertTrue(cancelled.isFinishing());
            // Cancelling the chooser finishes the launcher without opening any page.
            assertNull(shadowOf(cancelled).getNextStartedActivity());
        }
    }

    @Test
    public void noAnswerShowsOptionsAndFindAgainSearchesAgain() throws Exception {
        Phone.wifi("WINET_01");
        // Nothing answers the discovery, so the options appear, the progress bar hides and no page
        // opens.
        MainActivity activity = start(true);
        Phone.waitFor(() -> activity.options.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        try (DeviceStandIn device = new DeviceStandIn(DEVICE_1)) {
            click(activity, R.id.findAgain);
            assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
            assertDevicePage(activity, "127.0.0.2");
        }
    }

    @Test
    public void cloudOpensTheCloudAddressInTheBrowser() {
        MainActivity activity = start(false);
        click(activity, R.id.cloud);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The cloud button opens the winet_cloud_url string with ACTION_VIEW and finishes the
        // launcher.
        assertEquals(activity.getString(R.string.winet_cloud_url), browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void canConnectToCloudOnlyWhenAConnectionOpens() throws Exception {
        MainActivity activity = start(false);
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // True while the server is listening; false once it has stopped, and false for a string
        // that is not an address.
        assertTrue(activity.canConnectToCloud(address));
        server.stop(0);
        assertFalse(activity.canConnectToCloud(address));
        assertFalse(activity.canConnectToCloud("no address"));
    }
}
