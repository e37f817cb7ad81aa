// Stand-in for datastore-core's internal Data state;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class Data extends State {
    public Data(int version) {
        super(version);
    }
}
