package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.content.Intent;

/**
 * Deferred start bound to the command, context and intent captured when it was created.
 */
public final class ServiceIntentSupplier implements Function0 {
    public final NativeVpnCommand service;
    public final Context context;
    public final Intent intent;

    public ServiceIntentSupplier(NativeVpnCommand service, Context context, Intent intent) {
        this.service = service;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public Object invoke() {
        return MeshGuardVpnService.postDeferredStart(
                service,
                context,
                intent
        );
    }
}
