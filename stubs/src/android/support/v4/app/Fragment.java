// Stand-in for the support-v4 Fragment: the platform android.app.Fragment does the work,
// so a layout <fragment android:name=...> is created by the platform FragmentManager.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {

    public Fragment() {
    }
}
