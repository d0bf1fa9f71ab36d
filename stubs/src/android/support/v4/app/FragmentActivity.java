// Stand-in for the support-v4 FragmentActivity: a plain android.app.Activity whose
// getSupportFragmentManager() looks into the platform FragmentManager. Lifecycle is untouched.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return supportFragmentManager;
    }
}
