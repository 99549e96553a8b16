package com.bluetooth.configurator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test: `mvn test` leaves it out). Robolectric stands in for Android: it starts the
 * launcher activity that AndroidManifest.xml names, as a tap on the app's icon does, with the location
 * and Bluetooth permissions already granted, lets a second pass and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All three permissions are granted up front, so no permission dialog blocks the scan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest instead of being named here, so this follows
        // the manifest.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // One second lets the delayed discovery start before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.textView2)).getText());
        System.out.println("Buttons: " + ((TextView) screen.findViewById(R.id.textView3)).getText()
                + ", " + ((TextView) screen.findViewById(R.id.textView)).getText());
        ListAdapter rows = ((ListView) screen.findViewById(R.id.listView)).getAdapter();
        // The list has no adapter until a scan sets one, so null counts as zero rows.
        int count = rows == null ? 0 : rows.getCount();
        System.out.println("Rows: " + count);
        for (int i = 0; i < count; i++) {
            System.out.println("  " + rows.getItem(i));
        }
        System.out.println("Discovering: " + BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
