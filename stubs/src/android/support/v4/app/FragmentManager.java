// Stand-in for the support-v4 FragmentManager: looks fragments up in the activity's platform FragmentManager.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager plataforma;

    FragmentManager(android.app.FragmentManager plataforma) {
        this.plataforma = plataforma;
    }

    /** Returns the fragment with that id when it is a support Fragment, else null. */
    public Fragment findFragmentById(int id) {
        android.app.Fragment f = plataforma.findFragmentById(id);
        return f instanceof Fragment ? (Fragment) f : null;
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment f = plataforma.findFragmentByTag(tag);
        return f instanceof Fragment ? (Fragment) f : null;
    }
}
