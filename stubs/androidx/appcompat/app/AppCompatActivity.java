/*
 * Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity whose support action bar
 * is the platform one.
 */
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
