// Stand-in for androidx.fragment.app.FragmentActivity;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.fragment.app;

public class FragmentActivity {
    /**
     * Empty here; the library's invalidateMenu rebuilds the options menu.
     */
    public void invalidateMenu() {
    }
}
