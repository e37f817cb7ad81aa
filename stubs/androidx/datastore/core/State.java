// Stand-in for datastore-core's internal State;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public abstract class State {
    public final int version;

    protected State(int version) {
        this.version = version;
    }
}
