// Stand-in for appcompat's BaseMenuPresenter;
// written from how app/dispatch calls it (not the library's code); only the members called.
package widget;

import menu.MenuCallback;

public interface MenuPresenter {
    MenuCallback getCallback();
}
