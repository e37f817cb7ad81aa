/*
 * No-argument function that captures a command, a context and an intent, and on invoke posts a
 * deferred service start with them, returning that call's result.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.content.Intent;

public final class ServiceIntentSupplier implements Function0 {
    public final NativeVpnCommand command;
    public final Context context;
    public final Intent intent;

    public ServiceIntentSupplier(NativeVpnCommand command, Context context, Intent intent) {
        this.command = command;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public Object invoke() {
        return MeshGuardVpnService.postDeferredStart(
                command,
                context,
                intent
        );
    }
}
