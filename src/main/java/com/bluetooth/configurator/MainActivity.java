/*
 * Shows the Bluetooth address passed in the starting intent's DEVICE_ADDRESS extra in the
 * deviceAddress text view.
 */
package com.bluetooth.configurator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TextView textView = (TextView) findViewById(R.id.deviceAddress);
        textView.setText(getIntent().getStringExtra("DEVICE_ADDRESS"));
    }
}
