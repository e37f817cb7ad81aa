// Stand-in for datastore-core's internal UnInitialized state;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class UnInitialized extends State {
    public static final UnInitialized INSTANCE = new UnInitialized();

    private UnInitialized() {
        super(-1);
    }
}
