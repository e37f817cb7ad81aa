package site.callevik.meshguard;

import R0.l_2;

/**
 * Filter that keeps a sample only when the runner reports it current for this handle.
 */
public final class NativeProbeMapper implements l_2 {
    public final long handle;
    public NativeProbeMapper(long handle) {
        this.handle = handle;
    }

    @Override
    public Object c(Object sample) {
        return NativeProbeRunner.isSampleCurrent(handle, (ProbeSample) sample);
    }
}
