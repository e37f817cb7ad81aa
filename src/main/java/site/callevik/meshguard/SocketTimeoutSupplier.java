package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

/**
 * Sets the socket read timeout from the remaining time budget, cancellation flag and task.
 */
public final class SocketTimeoutSupplier implements Function0 {
    public final SSLSocket socket;
    public final long timeoutMs;
    public final AtomicBoolean cancelled;
    public final Function0 task;

    public SocketTimeoutSupplier(SSLSocket socket, long timeoutMs, AtomicBoolean cancelled, Function0 task) {
        this.socket = socket;
        this.timeoutMs = timeoutMs;
        this.cancelled = cancelled;
        this.task = task;
    }

    @Override
    public Object invoke() {
        try {
            socket.setSoTimeout(
                    TlsProbe.socketTimeoutMillis(
                            timeoutMs,
                            cancelled,
                            task
                    )
            );
            return kotlin.Unit.INSTANCE;
        } catch (Throwable failure) {
            // Checked failures from setSoTimeout propagate unwrapped through the no-throws
            // supplier.
            throw rethrowUnchecked(failure);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable failure) throws T {
        // The unchecked cast erases T, so no wrapping takes place at runtime.
        throw (T) failure;
    }
}
