/*
 * Mutable record that pairs an action with a finishing supplier; its completed flag starts false.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

public final class CompletionState {
    public final Function0 action;
    public final ServiceSupplier finish;
    public boolean completed;

    public CompletionState(Function0 action, ServiceSupplier finish) {
        this.action = action;
        this.finish = finish;
    }
}
