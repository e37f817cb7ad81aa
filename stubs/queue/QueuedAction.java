// Stand-in for an unidentified library queued action;
// written from how app/dispatch calls it (not the library's code); only the members called.
package queue;

public class QueuedAction {
    public final Runnable action;

    public QueuedAction(Runnable action) {
        this.action = action;
    }
}
