/*
 * Each invocation recomputes the read timeout from the deadline, cancellation flag and check, then
 * applies it to the socket; it returns Unit so it fits a Kotlin no-result function.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

/**
 * Sets the socket read timeout from the remaining time budget, cancellation flag and check.
 */
public final class SocketTimeoutSupplier implements Function0 {
    public final SSLSocket socket;
    public final long deadlineNanos;
    public final AtomicBoolean cancelled;
    public final Function0 check;

    public SocketTimeoutSupplier(SSLSocket socket, long deadlineNanos, AtomicBoolean cancelled, Function0 check) {
        this.socket = socket;
        this.deadlineNanos = deadlineNanos;
        this.cancelled = cancelled;
        this.check = check;
    }

    @Override
    public Object invoke() {
        try {
            // setSoTimeout can throw SocketException, and the timeout computation may throw too;
            // either failure reaches the caller as the original exception object.
            socket.setSoTimeout(
                    TlsProbe.socketTimeoutMillis(
                            deadlineNanos,
                            cancelled,
                            check
                    )
            );
            return kotlin.Unit.INSTANCE;
        } catch (Throwable failure) {
            // Function0.invoke cannot declare checked exceptions, so the helper throws the failure
            // without a declaration; the throw keyword here is never reached.
            throw rethrowUnchecked(failure);
        }
    }

    /** Rethrows any throwable, checked ones included, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable failure) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast never fails at
        // run time and any checked exception passes through unwrapped.
        throw (T) failure;
    }
}
