package site.callevik.meshguard;

/**
 * Holds a host transform, its own deferred queue and an optional pending batch callback.
 */
public final class ProbeState {
    public final ValueTransform host;
    public final DeferredQueue queue = new DeferredQueue();
    public PendingProbeBatch callback;

    public ProbeState(ValueTransform host) {
        this.host = host;
    }
}
