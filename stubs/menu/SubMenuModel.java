// Stand-in for appcompat's SubMenuBuilder;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

import android.view.MenuItem;

public interface SubMenuModel extends MenuModel {
    MenuModel getParentMenu();

    MenuItem getMenuItem();
}
