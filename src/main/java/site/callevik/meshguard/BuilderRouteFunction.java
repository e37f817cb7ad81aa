/*
 * Turns a VpnService.Builder into a one-argument function that registers a package name with the
 * builder's per-app routing and returns whether it was added.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function1;

import android.net.VpnService;

public final class BuilderRouteFunction implements Function1<Object, Boolean> {
    public final VpnService.Builder builder;
    public final int kind;

    public BuilderRouteFunction(VpnService.Builder builder, int kind) {
        this.builder = builder;
        this.kind = kind;
    }

    @Override
    public Boolean invoke(Object packageName) {
        boolean added;
        // Kind 0 adds the package as disallowed and any other kind adds it as allowed; the
        // argument must be a String or the cast throws.
        switch (kind) {
            case 0: {
                added = MeshGuardVpnService.addDisallowedApp(builder, (String) packageName);
                break;
            }
            default: {
                added = MeshGuardVpnService.addAllowedApp(builder, (String) packageName);
                break;
            }
        }
        return added;
    }
}
