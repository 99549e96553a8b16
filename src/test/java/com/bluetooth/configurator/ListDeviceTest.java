/*
 * Drives the ListDevice screen under Robolectric as a user and the system would. Each test
 * launches the screen with chosen permissions already granted, then answers permission requests,
 * sends broadcasts or clicks views, and checks the status text, rows, button state, discovery and
 * finishing. Work that is posted to the main looper runs only when a test calls idle.
 */
package com.bluetooth.configurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListDeviceTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read discovery state from this default adapter, so they count on the screen starting
     * and cancelling discovery on that same adapter.
     */
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    /**
     * Permissions are granted before the build so the screen finds them at creation. The assert
     * pins the manifest's launcher to ListDevice, and setup() runs create, start and resume.
     */
    private ActivityController<ListDevice> launch(String... granted) {
        shadowOf(app).grantPermissions(granted);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ListDevice.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ListDevice.class, launch).setup();
    }

    /**
     * Drops the controller, so tests that must later destroy the screen call launch instead.
     */
    private ListDevice start(String... granted) {
        return launch(granted).get();
    }

    /**
     * Grants all three permissions, then idles one second, which is the delay the first test shows
     * before discovery begins.
     */
    private ListDevice scanning() {
        ListDevice screen = start(LOCATION, SCAN, CONNECT);
        idle(1);
        return screen;
    }

    /**
     * The main looper is paused. idle(0) runs only work that is already due, while idle(1) also
     * runs work posted up to a second ahead.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Precondition: the list already has an adapter whose items are strings, which is set up once
     * a scan has begun.
     */
    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery is queued on the main looper, so idle(0) hands the broadcast to the screen's
        // receivers before the caller asserts.
        idle(0);
    }

    private void found(String name, String address) {
        // A null name stands for a device that reports no name. The intent carries the device the
        // way the system's ACTION_FOUND does.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Answers the screen's pending permission request as the system does. */
    private void answer(ListDevice screen, String permission, int requestCode, boolean granted) {
        // A permission request shows up here as an activity started for a result. This checks that
        // the request carries the expected code and asks for exactly this one permission.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = {permission};
        assertArrayEquals(names, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Grants the permission in the shadow application too, so a later permission check by the
        // screen agrees with the answer.
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        }
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Hands the answer back under the request's own intent, so it reaches the screen's pending
        // request.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void startShowsScanningAndDiscoversOneSecondLater() {
        ListDevice screen = start(LOCATION, SCAN, CONNECT);
        assertEquals("Scanning ...", text(screen, R.id.textView2));
        assertFalse(bluetooth.isDiscovering());
        idle(1);
        assertTrue(bluetooth.isDiscovering());
    }

    @Test
    public void locationDialogAsksForThePermissionAndScansWhenGranted() {
        ListDevice screen = start(SCAN, CONNECT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spanned title = (Spanned) shadowOf(dialog).getTitle();
        assertEquals("Location Permission", title.toString());
        // Takes the first colour span over the whole title. A title without one gives an empty
        // array, and this line then throws.
        ForegroundColorSpan colour = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(screen.getColor(R.color.colorPrimaryDark), colour.getForegroundColor());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("location permission is needed"));
        // A dialog button click reaches its listener through a posted message, so idle(0) runs the
        // click before the test looks for the request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        answer(screen, LOCATION, ListDevice.MY_PERMISSIONS_REQUEST_LOCATION, true);
        assertEquals("Scanning ...", text(screen, R.id.textView2));
        idle(1);
        assertTrue(bluetooth.isDiscovering());
    }

    @Test
    public void locationRefusedOrDialogCancelledClosesTheScreen() {
        ListDevice cancelled = start(SCAN, CONNECT);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(0);
        assertTrue(cancelled.isFinishing());

        ListDevice refused = start(SCAN, CONNECT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        answer(refused, LOCATION, ListDevice.MY_PERMISSIONS_REQUEST_LOCATION, false);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void bluetoothScanThenConnectAreAskedForAndScanningStarts() {
        ListDevice screen = start(LOCATION);
        answer(screen, SCAN, ListDevice.MY_BT_REQUEST1, true);
        answer(screen, CONNECT, ListDevice.MY_BT_REQUEST2, true);
        assertFalse(screen.isFinishing());
        assertEquals("Scanning ...", text(screen, R.id.textView2));
        idle(1);
        assertTrue(bluetooth.isDiscovering());
    }

    @Test
    public void refusingEitherBluetoothPermissionClosesTheScreen() {
        ListDevice scanRefused = start(LOCATION);
        answer(scanRefused, SCAN, ListDevice.MY_BT_REQUEST1, false);
        assertTrue(scanRefused.isFinishing());

        ListDevice connectRefused = start(LOCATION);
        answer(connectRefused, SCAN, ListDevice.MY_BT_REQUEST1, true);
        answer(connectRefused, CONNECT, ListDevice.MY_BT_REQUEST2, false);
        assertTrue(connectRefused.isFinishing());
    }

    @Test
    public void foundGorillasAreListedOnceUnderTheirSavedNameAndOthersNot() throws Exception {
        ListDevice screen = scanning();
        // A saved name lives in a file named after the address without colons, plus .nam. Its
        // text, Left gun, is expected to replace the broadcast name.
        try (FileWriter saved = new FileWriter(new File(screen.getExternalFilesDir(null), "AABBCCDDEEFF.nam"))) {
            saved.write("Left gun");
        }
        // Each device is found twice, so getting exactly two rows also shows that duplicates are
        // dropped. The phone and the nameless device must not appear.
        for (int i = 0; i < 2; i++) {
            found("Gorilla FCU", "00:11:22:33:44:55");
            found("Gorilla FCU 2", "AA:BB:CC:DD:EE:FF");
            found("Phone", "11:22:33:44:55:66");
            found(null, "22:33:44:55:66:77");
        }
        // Each row reads name-address with the colons removed. For example, 00:11:22:33:44:55
        // named Gorilla FCU gives Gorilla FCU-001122334455.
        assertEquals(List.of("Gorilla FCU-001122334455", "Left gun-AABBCCDDEEFF"), rows(screen));
    }

    @Test
    public void scanAgainClearsTheListAndEnablesTheButtonWhenDone() {
        ListDevice screen = scanning();
        found("Gorilla FCU", "00:11:22:33:44:55");
        // Discovery is stopped first, so discovering again after the click proves that the button
        // started a new scan.
        bluetooth.cancelDiscovery();
        TextView scan = (TextView) screen.findViewById(R.id.textView3);
        scan.performClick();
        assertEquals(List.of(), rows(screen));
        assertEquals("Scanning ...", text(screen, R.id.textView2));
        assertFalse(scan.isEnabled());
        assertEquals(screen.getColor(R.color.colorDisabled), scan.getCurrentTextColor());
        idle(1);
        assertTrue(bluetooth.isDiscovering());

        // The test sends ACTION_DISCOVERY_FINISHED itself after stopping discovery. A second
        // later, the status, the enabled state and the button's colour must be restored.
        bluetooth.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle(1);
        assertEquals("Done scanning", text(screen, R.id.textView2));
        assertTrue(scan.isEnabled());
        assertEquals(screen.getColor(R.color.colorPrimaryDark), scan.getCurrentTextColor());
    }

    @Test
    public void cancelStopsDiscoveryClearsTheListAndCloses() {
        ListDevice screen = scanning();
        found("Gorilla FCU", "00:11:22:33:44:55");
        screen.findViewById(R.id.textView).performClick();
        assertFalse(bluetooth.isDiscovering());
        assertEquals(List.of(), rows(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void choosingARowOpensMainActivityShowingTheAddress() {
        ListDevice screen = scanning();
        // Only one device is found, so clicking row 0 picks it. The extra must keep the colons
        // that the row text drops.
        found("Gorilla FCU", "AA:BB:CC:DD:EE:FF");
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", opened.getStringExtra("DEVICE_ADDRESS"));
        assertFalse(bluetooth.isDiscovering());
        assertTrue(screen.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("AA:BB:CC:DD:EE:FF", text(main, R.id.deviceAddress));
    }

    @Test
    public void locationSwitchedOnRescansAndSwitchedOffCloses() {
        ListDevice screen = scanning();
        found("Gorilla FCU", "00:11:22:33:44:55");
        // Finishing the first scan before the location broadcast means a new discovery can only
        // come from that broadcast.
        bluetooth.cancelDiscovery();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle(1);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals("Scanning ...", text(screen, R.id.textView2));
        idle(1);
        // The device found before is expected to be gone, because the rescan starts from an empty
        // list.
        assertEquals(List.of(), rows(screen));
        assertTrue(bluetooth.isDiscovering());

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothSwitchedOffClosesTheScreen() {
        ListDevice screen = scanning();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheScreenUnregistersBothReceivers() {
        ActivityController<ListDevice> controller = launch(LOCATION, SCAN, CONNECT);
        // Setup is expected to register exactly two receivers and destroy to remove both. The
        // counts assume that nothing else registered a receiver.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        controller.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void singleToastCancelsTheToastShownBefore() {
        SingleToast.show(app, "first", Toast.LENGTH_SHORT);
        Toast first = ShadowToast.getLatestToast();
        SingleToast.show(app, "second", Toast.LENGTH_SHORT);
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }
}
