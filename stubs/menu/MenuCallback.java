// Stand-in for appcompat's MenuPresenter.Callback;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

public interface MenuCallback {
    void onIgnoredContext(MenuModel menu, boolean flag);

    boolean isSampleWithin(MenuModel menu);
}
