// Stand-in for CascadingMenuPopup's delayed hover Runnable;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

import app.dispatch.TaskHost;

public class DelayedHoverTask implements Runnable {
    public DelayedHoverTask(TaskHost host, ShownMenu next, MenuEntry item, MenuModel menu) {
    }

    @Override
    public void run() {
    }
}
