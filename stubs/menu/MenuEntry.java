// Stand-in for a menu item type (android.view.MenuItem in appcompat);
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

public interface MenuEntry {
}
