// Stand-in for an unidentified library task queue;
// written from how app/dispatch calls it (not the library's code); only the members called.
package scheduler;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    public final List<Object> queued = new ArrayList<>();
    public Object activeTask;

    public boolean isActive() {
        return activeTask != null;
    }
}
