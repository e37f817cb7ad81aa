package site.callevik.meshguard;

/**
 * Holds the batch sink, its own deferred queue and the last pending batch.
 */
public final class ProbeState {
    public final ValueTransform batchSink;
    public final DeferredQueue queue = new DeferredQueue();
    public PendingProbeBatch lastBatch;

    public ProbeState(ValueTransform batchSink) {
        this.batchSink = batchSink;
    }
}
