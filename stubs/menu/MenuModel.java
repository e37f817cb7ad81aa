// Stand-in for appcompat's MenuBuilder;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

public interface MenuModel {
    MenuModel rootMenu();

    void close(boolean allMenus);
}
