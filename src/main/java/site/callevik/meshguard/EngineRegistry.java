/*
 * Tracks which native engines this registry started. A map shared by every instance records which
 * registry currently owns each engine. A stop action runs only when this registry is the owner,
 * and stopAll tears down the three engines in a fixed order.
 */
package site.callevik.meshguard;

import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class EngineRegistry {
    public static final LinkedHashMap owners = new LinkedHashMap();
    public final LinkedHashSet engines = new LinkedHashSet();

    public void startEngine(NativeVpnEngine engine) {
        engines.add(engine);
        owners.put(engine, this);
    }

    public void stopEngine(NativeVpnEngine engine, Function0 stop) {
        if (!engines.contains(engine)) {
            return;
        }
        // Another registry has claimed the engine since, so it is only forgotten locally and is
        // not stopped.
        if (owners.get(engine) != this) {
            engines.remove(engine);
            return;
        }
        stop.invoke();
        engines.remove(engine);
        // The owner is read again after stop runs; if a new owner registered meanwhile, that entry
        // stays.
        if (owners.get(engine) == this) {
            owners.remove(engine);
        }
    }

    public void stopAll(
            Function0 xrayStop,
            Function0 tunStop,
            Function0 awgStop,
            ServiceSupplier finalStop
    ) {
        // The nested finally blocks make each later stop, and finalStop, run even when an earlier
        // one throws.
        try {
            stopEngine(NativeVpnEngine.Xray, xrayStop);
        } finally {
            try {
                stopEngine(NativeVpnEngine.Tun2Socks, tunStop);
            } finally {
                try {
                    stopEngine(NativeVpnEngine.Awg, awgStop);
                } finally {
                    finalStop.invoke();
                }
            }
        }
    }
}
