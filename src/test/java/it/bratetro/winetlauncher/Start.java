package it.bratetro.winetlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the launcher in Robolectric, the host, through the launch intent that the
 * manifest declares, and prints what its screen shows. The phone is on the Wi-Fi "WINET_DEMO" on
 * loopback; the device stand-in answers with the reply lines of -Ddevices (';' between devices,
 * empty for none).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The default is one device reply; -Ddevices= with nothing after it runs with no device.
        String devices = System.getProperty("devices", "WiNET 127.0.0.2 AC:DE:48:00:00:01 demo");
        Phone.wifi("WINET_DEMO");
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // "".split(";") gives one empty line, not none, hence the isEmpty check.
        try (DeviceStandIn device = new DeviceStandIn(devices.isEmpty() ? new String[0] : devices.split(";"))) {
            // The class comes from the launch intent, so whatever the manifest marks as launcher
            // is what runs.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create().start();
            // Android reports the Wi-Fi network as soon as the launcher registers for it.
            Phone.reportWifiNetwork();
            Activity launcher = controller.postCreate(null).resume().visible().get();
            shadowOf(launcher).getNextStartedActivity(); // the location permission request
            show("Launcher", launcher);

            View options = launcher.findViewById(R.id.options);
            // The three ends of a discovery: a page opened (the launcher finishing), no reply (the
            // options), several devices (the list dialog).
            Phone.waitFor(() -> launcher.isFinishing() || options.getVisibility() == View.VISIBLE
                    || ShadowDialog.getLatestDialog() != null);
            show("After the discovery", launcher);
            if (ShadowDialog.getLatestDialog() != null) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ListAdapter items = dialog.getListView().getAdapter();
                System.out.println("Dialog: " + launcher.getString(R.string.select_device_from_list));
                for (int i = 0; i < items.getCount(); i++) System.out.println("  " + items.getItem(i));
            }
            // Null when the discovery opened no page.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next != null) {
                System.out.println("Next screen: " + next.getComponent().getClassName() + " " + next.getExtras());
            }
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title + (activity.isFinishing() ? " (closing)" : ""));
        print(activity.findViewById(android.R.id.content), "");
    }

    /** Prints each visible view with its id and text. */
    private static void print(View view, String indent) {
        // A hidden view is skipped along with its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print no name; looking up NO_ID would throw.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
