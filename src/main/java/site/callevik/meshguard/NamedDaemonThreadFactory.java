/*
 * Thread factory whose kind picks the thread name: kind 0 gives the admission name and any other
 * value gives the deadline name.
 */
package site.callevik.meshguard;

import java.util.concurrent.ThreadFactory;

/** Named daemon threads for platform admission and deadline work. */
public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedDaemonThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                final Thread thread = new Thread(runnable, "meshguard-platform-admission");
                // Daemon threads do not keep the JVM alive on their own.
                thread.setDaemon(true);
                return thread;
            }
            default: {
                final Thread thread = new Thread(runnable, "meshguard-platform-deadline");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
