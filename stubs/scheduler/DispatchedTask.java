// Stand-in for an unidentified library scheduled task;
// written from how app/dispatch calls it (not the library's code); only the members called.
package scheduler;

public class DispatchedTask {
    public TaskStep current;
    public final Runnable onStart;

    public DispatchedTask(Runnable onStart) {
        this.onStart = onStart;
    }
}
