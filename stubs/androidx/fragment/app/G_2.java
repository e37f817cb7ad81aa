// Stand-in for androidx.fragment.app.FragmentActivity as R8 named it (G);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.fragment.app;

public class G_2 {
    public void invalidateMenu() {
    }
}
