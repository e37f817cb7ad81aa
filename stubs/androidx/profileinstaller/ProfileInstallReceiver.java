// Stand-in for androidx.profileinstaller.ProfileInstallReceiver (profileinstaller aar, not on the
// classpath); written from how app/dispatch calls it (not the library's code); only the members called.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast; the library's receiver acts on profile-install actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
