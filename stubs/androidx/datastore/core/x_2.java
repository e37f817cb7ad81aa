// Stand-in for datastore-core's internal State as R8 named it (x);
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public abstract class x_2 {
    /** version. */
    public final int a;

    protected x_2(int a) {
        this.a = a;
    }
}
