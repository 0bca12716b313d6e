// Stand-in for the support library's AppCompatActivity, built on the platform Activity and its
// action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    private Object lastCustomNonConfigurationInstance;

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the last retained value; the library's default returns null.
        return lastCustomNonConfigurationInstance;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        lastCustomNonConfigurationInstance = onRetainCustomNonConfigurationInstance();
        return lastCustomNonConfigurationInstance;
    }
}
