// Stand-in for appcompat's CascadingMenuPopup;
// written from how app/dispatch calls it (not the library's code); only the members called.
package menu;

import android.os.Handler;

import java.util.List;

public interface CascadingPopup {
    Handler getHandler();

    List<?> getShownMenus();
}
