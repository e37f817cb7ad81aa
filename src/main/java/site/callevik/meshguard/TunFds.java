package site.callevik.meshguard;

import android.os.ParcelFileDescriptor;

/**
 * The current tun descriptor, and the same descriptor as secondary once an engine holds it.
 */
public final class TunFds {
    public ParcelFileDescriptor primary;
    public ParcelFileDescriptor secondary;
}
