package site.callevik.meshguard;

import kotlin.jvm.functions.Function1;

/**
 * Filter that keeps a sample only when the runner reports it current for this generation.
 */
public final class NativeProbeMapper implements Function1 {
    public final long generation;
    public NativeProbeMapper(long generation) {
        this.generation = generation;
    }

    @Override
    public Object invoke(Object sample) {
        return NativeProbeRunner.isSampleCurrent(generation, (NativeProbeSample) sample);
    }
}
