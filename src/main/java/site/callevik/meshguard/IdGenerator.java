/*
 * Process-wide atomic long counter that starts at 1 and is shared by all callers.
 */
package site.callevik.meshguard;

import java.util.concurrent.atomic.AtomicLong;

public abstract class IdGenerator {
    public static final AtomicLong nextId = new AtomicLong(1L);
}
