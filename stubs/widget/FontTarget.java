// Stand-in for androidx.core's ResourcesCompat.FontCallback;
// written from how app/dispatch calls it (not the library's code); only the members called.
package widget;

import android.graphics.Typeface;

/**
 * Unlike FontCallback, this stub declares no font-retrieval-failure callback.
 */
public interface FontTarget {
    void onFontLoaded(Typeface typeface);
}
