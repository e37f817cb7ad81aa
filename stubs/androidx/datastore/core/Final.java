// Stand-in for datastore-core's internal Final state;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class Final extends State {
    public Final(int version) {
        super(version);
    }
}
