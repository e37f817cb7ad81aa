// Stand-in for androidx.activity.ComponentActivity, with the accessors for its super.onBackPressed()
// and addObserverForBackInvoker, and its ReportFullyDrawnExecutorImpl;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.activity;

public class ComponentActivity {

    public static void superOnBackPressed(ComponentActivity activity) {
    }

    public static void addObserverForBackInvoker(ComponentActivity activity, OnBackPressedDispatcher dispatcher) {
    }

    public static class ReportFullyDrawnExecutorImpl {
        public Runnable currentRunnable;
    }
}
