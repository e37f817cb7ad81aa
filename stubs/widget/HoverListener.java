// Stand-in for appcompat's MenuItemHoverListener;
// written from how app/dispatch calls it (not the library's code); only the members called.
package widget;

import android.view.MenuItem;

import menu.MenuEntry;
import menu.MenuModel;

public interface HoverListener {
    void onItemHoverExit(MenuModel menu, MenuItem menuItem);

    void onItemHoverEnter(MenuModel menu, MenuEntry item);
}
