/*
 * No-argument function with four behaviours chosen by kind. The meaning and required types of its
 * two object fields change with the kind.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import android.content.SharedPreferences;

public final class SupplierTask implements Function0 {
    public final Object first;
    public final Object second;
    public final int kind;

    public SupplierTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    /**
     * This constructor fixes kind 2 and stores the editor in first and the service in second, the
     * reverse of the parameter order.
     */
    public SupplierTask(MeshGuardVpnService service, SharedPreferences.Editor edit) {
        this.first = edit;
        this.kind = 2;
        this.second = service;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            // Kind 0 needs both fields to be preference editors and applies first, then second;
            // apply updates memory at once and writes to disk asynchronously.
            case 0: {
                ((SharedPreferences.Editor) first).apply();
                ((SharedPreferences.Editor) second).apply();
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                // Kind 1 expects a service and a prepared probe config, while every kind from 3
                // upward reaches default and expects a service and an operation.
                return MeshGuardVpnService.commitProbeAction(
                        (MeshGuardVpnService) first,
                        (PreparedProbeConfig) second
                );
            }
            case 2: {
                return MeshGuardVpnService.finishAwgStart(
                        (MeshGuardVpnService) second,
                        (SharedPreferences.Editor) first
                );
            }
            default: {
                return MeshGuardVpnService.checkpointAction(
                        (MeshGuardVpnService) first,
                        (NativeVpnOperation) second
                );
            }
        }
    }
}
