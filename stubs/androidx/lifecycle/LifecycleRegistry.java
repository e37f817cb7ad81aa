// Stand-in for androidx.lifecycle.LifecycleRegistry;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.lifecycle;

public class LifecycleRegistry {
    /**
     * Ignores the event; the library moves the state and notifies observers.
     */
    public void handleLifecycleEvent(Lifecycle.Event event) {
    }
}
