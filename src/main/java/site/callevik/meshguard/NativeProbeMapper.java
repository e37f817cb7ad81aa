package site.callevik.meshguard;

import kotlin.jvm.functions.Function1;

/**
 * Filter that keeps a sample only when the runner reports it current for this handle.
 */
public final class NativeProbeMapper implements Function1 {
    public final long handle;
    public NativeProbeMapper(long handle) {
        this.handle = handle;
    }

    @Override
    public Object invoke(Object sample) {
        return NativeProbeRunner.isSampleCurrent(handle, (NativeProbeSample) sample);
    }
}
