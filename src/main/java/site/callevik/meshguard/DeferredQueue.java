/*
 * Buffers probe samples against one route context and hands out, at most once, those still current
 * for a given auth epoch.
 */
package site.callevik.meshguard;

import java.util.ArrayList;

public final class DeferredQueue {
    public NativeProbeRouteContext current;
    public final ArrayList items = new ArrayList();

    public void clear() {
        this.current = null;
        items.clear();
    }

    /**
     * A missing context or a different epoch empties the buffer and yields null; otherwise the
     * items that pass isCurrent are copied out.
     */
    public NativeProbeBufferedSamples takeMatching(long authEpoch, NativeProbeMapper isCurrent) {
        NativeProbeRouteContext c = current;
        if (c == null || c.getAuthEpoch() != authEpoch) {
            clear();
        }
        NativeProbeRouteContext current = this.current;
        if (current == null) {
            return null;
        }
        ArrayList taken = new ArrayList();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            Object item = items.get(i);
            if ((Boolean) isCurrent.invoke(item)) {
                taken.add(item);
            }
        }
        // The buffer is cleared whether or not anything matched, and an empty selection returns
        // null rather than an empty batch.
        clear();
        return taken.isEmpty() ? null : new NativeProbeBufferedSamples(current, taken);
    }
}
