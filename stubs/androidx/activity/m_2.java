// Stand-in for androidx.activity.ComponentActivity as R8 named it (m), with its two Kotlin
// synthetic accessors; written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.activity;

public class m_2 {

    /** super.onBackPressed() accessor. */
    public static void access$onBackPressed$s1027565324(m_2 activity) {
    }

    /** addObserverForBackInvoker(dispatcher) accessor. */
    public static void _access$addObserverForBackInvoker(m_2 activity, v_2 dispatcher) {
    }
}
