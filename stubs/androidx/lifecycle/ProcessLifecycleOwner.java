// Stand-in for androidx.lifecycle.ProcessLifecycleOwner, with its private fields;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
