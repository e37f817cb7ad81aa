/*
 * Process-wide atomic int counter with a fixed starting value, shared by all callers.
 */
package site.callevik.meshguard;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RequestIdGenerator {
    public static final AtomicInteger nextId = new AtomicInteger(0x6019);
}
