// Stand-in for appcompat's MenuItemHoverListener;
// written from how app/dispatch calls it (not the library's code); only the members called.
package widget;

import android.view.MenuItem;

import menu.MenuEntry;
import menu.MenuModel;

public interface HoverListener {
    void batchTimestampMs(MenuModel menu, MenuItem menuItem);

    void scheduleNext(MenuModel menu, MenuEntry item);
}
