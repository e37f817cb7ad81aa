package site.callevik.meshguard;

/**
 * Tracks consecutive failures and triggers action after a threshold.
 */
public final class ThresholdCounter {
    /**
     * Must be at least 1, which the constructor enforces.
     */
    public final int threshold;
    public int failures = 0;

    public ThresholdCounter(int threshold) {
        this.threshold = threshold;
        // Checked after assignment, but construction still fails for zero or negative values.
        if (threshold <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Resets to zero on success and returns false. On failure returns true once the
     * consecutive failures reach the threshold, and then starts counting again.
     */
    public synchronized boolean recordResult(boolean success) {
        if (success) {
            this.failures = 0;
            return false;
        }
        // With threshold 3, failures F,F,F return false, false, true and then reset to 0.
        failures++;
        if (failures >= threshold) {
            failures = 0;
            return true;
        }
        return false;
    }

    public synchronized void reset() {
        failures = 0;
    }
}
