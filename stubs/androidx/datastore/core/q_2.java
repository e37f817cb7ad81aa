// Stand-in for datastore-core's internal Final state as R8 named it (q);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class q_2 extends x_2 {
    public q_2(int version) {
        super(version);
    }
}
