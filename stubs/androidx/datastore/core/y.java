// Stand-in for datastore-core's internal UnInitialized state as R8 named it (y);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class y extends x_2 {
    public static final y b = new y();

    private y() {
        super(-1);
    }
}
