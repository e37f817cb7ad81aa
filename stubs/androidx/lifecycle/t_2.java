// Stand-in for androidx.lifecycle.ProcessLifecycleOwner as R8 named it (t), with its private
// fields; written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.lifecycle;

public class t_2 {
    /** startedCounter. */
    public int c;
    /** resumedCounter. */
    public int d;
    /** pauseSent. */
    public boolean e;
    /** stopSent. */
    public boolean f;
    /** The LifecycleRegistry. */
    public final Registry h = new Registry();

    /** Stand-in for LifecycleRegistry; e is handleLifecycleEvent. */
    public static class Registry {
        public void e(Lifecycle.Event event) {
        }
    }
}
