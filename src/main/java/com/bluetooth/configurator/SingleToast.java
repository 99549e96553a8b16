/*
 * Cancels any previous toast from this class before showing the new one, so only the latest stays
 * visible.
 */
package com.bluetooth.configurator;

import android.content.Context;
import android.widget.Toast;

public class SingleToast {
    private static Toast mToast;
    public static void show(Context context, String text, int duration) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }
}
