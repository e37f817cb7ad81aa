// Stand-in for an unidentified library task dispatcher;
// written from how app/dispatch calls it (not the library's code); only the members called.
package scheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TaskDispatcher {
    public final Set<Object> running = new HashSet<>();
    public final Set<Object> pending = new HashSet<>();
    public final Map<Object, Object> byKey = new HashMap<>();

    public void refresh(DispatchedTask task) {
    }
}
