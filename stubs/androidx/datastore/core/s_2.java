// Stand-in for datastore-core's internal ReadException state as R8 named it (s);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class s_2 extends x_2 {
    public s_2(int version) {
        super(version);
    }
}
