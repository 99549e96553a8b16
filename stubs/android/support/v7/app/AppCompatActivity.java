// Stand-in for appcompat-v7's AppCompatActivity: appcompat-v7 28.0.0 needs android.arch.lifecycle,
// which is not served. The app calls only android.app.Activity's own members on it.
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike appcompat's, this adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
