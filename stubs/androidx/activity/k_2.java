// Stand-in for ComponentActivity.ReportFullyDrawnExecutorImpl as R8 named it (k);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.activity;

public class k_2 {
    /** The pending runnable (currentRunnable). */
    public Runnable d;
}
