// Stand-in for appcompat's MenuPresenter.Callback;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

public interface MenuCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuModel subMenu);
}
