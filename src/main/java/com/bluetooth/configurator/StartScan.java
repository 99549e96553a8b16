/*
 * Starts Bluetooth discovery for a ListDevice screen unless one is already running. Before it
 * starts, it gives the screen's list view a fresh, empty device list. It reads and replaces that
 * screen's fields directly.
 */
package com.bluetooth.configurator;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class StartScan implements Runnable {
        final ListDevice listDevice;
        StartScan(ListDevice listDevice) {
            this.listDevice = listDevice;
        }
        public void run() {
            ActivityCompat.checkSelfPermission(listDevice, Manifest.permission.BLUETOOTH_SCAN);
            if (!listDevice.mBluetoothAdapter.isDiscovering()) {
                listDevice.mDeviceList = new ArrayList<>();
                listDevice.listView.setAdapter(new ArrayAdapter(listDevice, R.layout.listview, listDevice.mDeviceList));
                listDevice.mBluetoothAdapter.startDiscovery();
            }
        }
    }
