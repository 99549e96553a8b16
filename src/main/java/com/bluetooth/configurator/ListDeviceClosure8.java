package com.bluetooth.configurator;

import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class ListDeviceClosure8 implements Runnable {
        final ListDevice outer;
        ListDeviceClosure8(ListDevice outer_Class) {
            this.outer = outer_Class;
        }
        public void run() {
            ActivityCompat.checkSelfPermission(outer, Manifest.permission.BLUETOOTH_SCAN);
            if (!outer.mBluetoothAdapter.isDiscovering()) {
                outer.mDeviceList = new ArrayList<>();
                outer.listView.setAdapter(new ArrayAdapter(outer, R.layout.listview, outer.mDeviceList));
                outer.mBluetoothAdapter.startDiscovery();
            }
        }
    }
