// Stand-in for appcompat's CascadingMenuPopup.CascadingMenuInfo;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

public interface ShownMenu {
    Object getMenu();
}
