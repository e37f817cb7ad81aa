/*
 * Value object for one site probe: whether it succeeded and its latency in milliseconds, with
 * value equality and hashing.
 */
package site.callevik.meshguard;

public final class CriticalSiteProbeResult {
    public final boolean success;
    public final int latencyMs;

    public CriticalSiteProbeResult(int latencyMs, boolean success) {
        this.success = success;
        this.latencyMs = latencyMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CriticalSiteProbeResult)) {
            return false;
        }
        CriticalSiteProbeResult that = (CriticalSiteProbeResult) other;
        return success == that.success && this.latencyMs == that.latencyMs;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier pattern. For success=true and latencyMs=120, Boolean.hashCode
        // gives 1231, so the hash is 1231*31+120 = 38281.
        int result = Boolean.hashCode(this.success);
        return result * 31 + Integer.hashCode(this.latencyMs);
    }

    @Override
    public String toString() {
        return "CriticalSiteProbeResult(success=" + this.success +
                ", latencyMs=" + this.latencyMs + ")";
    }
}
