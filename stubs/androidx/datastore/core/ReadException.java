// Stand-in for datastore-core's internal ReadException state;
// written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.datastore.core;

public final class ReadException extends State {
    public ReadException(int version) {
        super(version);
    }
}
