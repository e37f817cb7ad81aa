// Stand-in for androidx.activity.OnBackPressedDispatcher;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.activity;

public class OnBackPressedDispatcher {
}
