/*
 * Lets the user scan for nearby Bluetooth devices whose reported name contains a fixed substring,
 * list each under a locally stored label, and pass the chosen device's address to MainActivity.
 * onCreate requests scan permission on newer platforms, registers one receiver for
 * location-provider changes and one for discovery events, then checks fine-location permission. A
 * granted permission leads to a StartScan posted one second later. Discovery results flow through
 * mReceiver into mDeviceList, which is rebound to the ListView after each addition, and ReadFile
 * supplies each entry's label. Turning Bluetooth off, switching location off or refusing a
 * permission closes the activity.
 */
package com.bluetooth.configurator;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ListDevice extends AppCompatActivity {
    /**
     * Request codes tell the permission results apart in onRequestPermissionsResult:
     * MY_BT_REQUEST1 for scan, MY_BT_REQUEST2 for connect, MY_PERMISSIONS_REQUEST_LOCATION for
     * fine location.
     */
    public static final int MY_BT_REQUEST1 = 98;
    public static final int MY_BT_REQUEST2 = 97;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Entries have the form label, dash, address with colons removed. The list is replaced rather
     * than cleared before a scan, so a new ArrayAdapter must be set each time for the ListView to
     * follow it.
     */
    ArrayList<String> mDeviceList = new ArrayList<>();
    ListView listView;

    @Override
    public Intent registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                return super.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            }else{
                return super.registerReceiver(receiver, filter);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listdevice);
        listView = (ListView) findViewById(R.id.listView);
        final TextView cancelButton = (TextView) findViewById(R.id.textView);
        final TextView scanButton = (TextView) findViewById(R.id.textView3);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BLUETOOTH_SCAN is requested only above API level R; its answer comes back under
        // MY_BT_REQUEST1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.R){ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_SCAN}, MY_BT_REQUEST1);}
        // Location provider toggles are watched so locationSwitchStateReceiver can restart
        // discovery or close the activity.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        registerReceiver(locationSwitchStateReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(BluetoothDevice.ACTION_FOUND);
        filter2.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter2.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter2);
        // If fine location is already granted, a scan is scheduled here; otherwise a dialog leads
        // to the permission request.
        isFinePositionGranted();//This will check for permission
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.checkSelfPermission(ListDevice.this, Manifest.permission.BLUETOOTH_SCAN);
                // Stops any running discovery and empties the visible list before leaving.
                mBluetoothAdapter.cancelDiscovery();
                mDeviceList = new ArrayList<>();
                listView.setAdapter(new ArrayAdapter(ListDevice.this,R.layout.listview, mDeviceList));
                ListDevice.this.finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView statusText = (TextView) findViewById(R.id.textView2);
                statusText.setText("Scanning ...");
                // A fresh list and adapter clear old results. The button stays disabled until
                // mReceiver sees discovery finish and enables it again.
                mDeviceList = new ArrayList<>();
                listView.setAdapter(new ArrayAdapter(ListDevice.this,R.layout.listview, mDeviceList));
                scanButton.setTextColor(ContextCompat.getColor(ListDevice.this, R.color.colorDisabled));
                scanButton.setEnabled(false);
                // Discovery starts after a one-second delay and only if it is not already running,
                // so overlapping triggers from this button, StartScan or location changes don't
                // restart it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.checkSelfPermission(ListDevice.this, Manifest.permission.BLUETOOTH_SCAN);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                    }
                }, 1000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String listItem = (String) parent.getItemAtPosition(position);
                // The address is whatever follows the last dash, so labels may themselves contain
                // dashes. For example, "Shop-Unit-A1B2C3D4E5F6" gives "A1B2C3D4E5F6", which
                // becomes "A1:B2:C3:D4:E5:F6"; any length other than 12 sends an empty address.
                int dashIndex = listItem.lastIndexOf("-");
                String listItemBT = listItem.substring(dashIndex+1, listItem.length());
                if (listItemBT.length() == 12)
                    listItemBT = listItemBT.substring(0,2)+":"+listItemBT.substring(2,4)+":"+listItemBT.substring(4,6)+":"+listItemBT.substring(6,8)+":"+listItemBT.substring(8,10)+":"+listItemBT.substring(10,12);
                else
                    listItemBT="";
                // MainActivity receives the address as the DEVICE_ADDRESS extra. Discovery is then
                // cancelled and this activity finishes, so Back does not return to the list.
                Intent intent = new Intent(ListDevice.this, MainActivity.class);
                intent.putExtra("DEVICE_ADDRESS", listItemBT);
                startActivity(intent);
                ActivityCompat.checkSelfPermission(ListDevice.this, Manifest.permission.BLUETOOTH_SCAN);
                mBluetoothAdapter.cancelDiscovery();
                ListDevice.this.finish();
            }
        });
    }

    /**
     * Returns true and posts a StartScan one second later when fine location is granted. Otherwise
     * it shows an explanatory dialog and returns false. Cancelling the dialog closes the activity,
     * while OK requests the permission, whose answer arrives as MY_PERMISSIONS_REQUEST_LOCATION.
     */
    public boolean isFinePositionGranted() {
        final TextView statusText = (TextView) findViewById(R.id.textView2);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Handler handler = new Handler();
            handler.postDelayed(new StartScan(ListDevice.this), 1000);
            statusText.setText("Scanning ...");
            return true;
        } else {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage("Since Android 6.0 the location permission is needed to scan for Bluetooth.\nThis application is not using any personal location information.\nWith location disable, scanning will result always null.\nAccept the location request to find your device.");
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this,R.color.colorPrimaryDark));
            SpannableStringBuilder ssBuilder = new SpannableStringBuilder("Location Permission");
            // The span covers the whole 19-character title, so the end index must match the length
            // of the title text.
            ssBuilder.setSpan(foregroundColorSpan,0,19,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            bld.setTitle(ssBuilder);
            bld.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(ListDevice.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                }
            });
            AlertDialog alert1 = bld.create();
            alert1.show();
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        final TextView statusText = (TextView) findViewById(R.id.textView2);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusText.setText("Scanning ...");
                    Handler handler = new Handler();
                    handler.postDelayed(new StartScan(this), 1000);
                } else {
                    ListDevice.this.finish();
                }
                break;
            }
            case MY_BT_REQUEST1: {
                // Once scan is granted, BLUETOOTH_CONNECT is requested if it is missing; its
                // result comes back as MY_BT_REQUEST2.
                if (ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    ListDevice.this.finish();
                }
                else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, MY_BT_REQUEST2);}
                // Separately from the connect request, the scan grant result decides whether to
                // schedule a scan or close.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    statusText.setText("Scanning ...");
                    Handler handler = new Handler();
                    handler.postDelayed(new StartScan(this), 1000);
                }
                else {
                    ListDevice.this.finish();
                }
                break;
            }
            // The connect grant alone decides between scheduling a scan and closing.
            case MY_BT_REQUEST2: {if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                statusText.setText("Scanning ...");
                Handler handler = new Handler();
                handler.postDelayed(new StartScan(this), 1000);
            }
                else {
                    ListDevice.this.finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregister broadcast listeners
        try {
            // Exceptions, such as one for an unregistered receiver, are swallowed so
            // super.onDestroy still runs. If the first call throws, the second receiver is left
            // registered.
            this.unregisterReceiver(mReceiver);
            this.unregisterReceiver(locationSwitchStateReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }

    /**
     * When location providers change and GPS or network location is on, it clears the list and
     * restarts discovery after one second, unless discovery is already running. If both providers
     * are off, the activity closes. ACTION_PROVIDER_CHANGED broadcasts fail the action check and
     * do nothing.
     */
    private BroadcastReceiver locationSwitchStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final TextView statusText = (TextView) findViewById(R.id.textView2);
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(isGpsEnabled || isNetworkEnabled) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {@Override public void run() {
                        ActivityCompat.checkSelfPermission(ListDevice.this, Manifest.permission.BLUETOOTH_SCAN);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mDeviceList = new ArrayList<>();
                            listView.setAdapter(new ArrayAdapter(ListDevice.this, R.layout.listview, mDeviceList));
                            mBluetoothAdapter.startDiscovery();
                        }
                    }}, 1000);
                    statusText.setText("Scanning ...");
                }else{
                    ListDevice.this.finish();
                }
            }
        }
    };

    /**
     * Handles discovery finishing, adapter state changes and found devices; one intent matches at
     * most one branch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // After one second, if no new discovery has begun, it shows the done status and
                // re-enables the scan button that its click handler disabled.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.checkSelfPermission(ListDevice.this, Manifest.permission.BLUETOOTH_SCAN);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            final TextView statusText = (TextView) findViewById(R.id.textView2);
                            final TextView scanButton = (TextView) findViewById(R.id.textView3);
                            statusText.setText("Done scanning");
                            scanButton.setEnabled(true);
                            scanButton.setTextColor(ContextCompat.getColor(ListDevice.this, R.color.colorPrimaryDark));
                        }
                    }
                }, 1000);
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only STATE_OFF is acted on: the activity closes when Bluetooth is switched off.
                switch (state) {case BluetoothAdapter.STATE_OFF: ListDevice.this.finish();}
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Duplicates are detected by the full label-dash-address string, so the label file
                // is read even for this check. A device is added only when it reports a non-null
                // name containing the fixed substring.
                if (!mDeviceList.contains(ReadFile(device.getAddress().replace(":", "")) + "-" + device.getAddress().replace(":", ""))) {
                    if(device.getName() != null){
                        if(device.getName().contains("Gorilla FCU")){
                            String dev_name;

                            dev_name = ReadFile(device.getAddress().replace(":", ""));
                            mDeviceList.add(dev_name + "-" + device.getAddress().replace(":", ""));
                            listView.setAdapter(new ArrayAdapter(context, R.layout.listview, mDeviceList));
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns the label stored for an address in the app's external files directory as address
     * plus ".nam", with lines joined without separators. If the file can't be opened or read, a
     * fixed default label is returned. An empty file gives an empty label, producing entries such
     * as "-A1B2C3D4E5F6", which the item click still parses.
     */
    public String ReadFile(String bluetooth_addr){
       File dirnam,filnam;
       String line_read;
       StringBuilder text_read;


       dirnam = getExternalFilesDir(null);
       filnam = new File(dirnam,bluetooth_addr+".nam");
       text_read = new StringBuilder();
       try {
           BufferedReader br = new BufferedReader(new FileReader(filnam));
           while ((line_read = br.readLine()) != null) {
               text_read.append(line_read);
           }
           br.close();
       } catch (IOException e) {
           return "Gorilla FCU";
       }

       return text_read.toString();

    }
}
