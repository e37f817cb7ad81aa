package site.callevik.meshguard;

import android.os.ParcelFileDescriptor;

/**
 * Mutable pair of tun descriptors; either one may be null.
 */
public final class TunFds {
    public ParcelFileDescriptor primary;
    public ParcelFileDescriptor secondary;
}
