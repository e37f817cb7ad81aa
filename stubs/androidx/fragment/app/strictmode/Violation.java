// Stand-in for androidx.fragment.app.strictmode.Violation (fragment aar, not on the classpath);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.fragment.app.strictmode;

public abstract class Violation extends RuntimeException {
}
