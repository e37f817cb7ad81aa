// Stand-in for datastore-core's internal Data state as R8 named it (b);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class b_2 extends x_2 {
    public b_2(int version) {
        super(version);
    }
}
