// Stand-in for an unidentified library task step;
// written from how app/dispatch calls it (not the library's code); only the members called.
package scheduler;

import app.dispatch.TaskHost;

public class TaskStep {
    public final Runnable action;
    public final TaskHost host;

    public TaskStep(Runnable action, TaskHost host) {
        this.action = action;
        this.host = host;
    }

    public Object key() {
        return null;
    }
}
