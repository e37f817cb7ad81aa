// Stand-in for androidx.activity.OnBackPressedDispatcher as R8 named it (v);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.activity;

public class v_2 {
}
