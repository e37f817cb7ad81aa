package site.callevik.meshguard;

import R0.a_2;

/**
 * Holds an action, its finish step and whether it has completed.
 */
public final class CompletionState {
    public final a_2 action;
    public final ServiceSupplier finish;
    public boolean completed;

    public CompletionState(a_2 action, ServiceSupplier finish) {
        this.action = action;
        this.finish = finish;
    }
}
