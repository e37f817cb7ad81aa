/*
 * Runs an Android VPN whose traffic goes either through an Xray engine fed by tun2socks over a TUN
 * device, or through an AmneziaWG tunnel that takes the TUN descriptor directly. Start, backup,
 * hot-swap and stop requests arrive as intent actions. Start-type requests become tracked
 * commands, are stored in acceptedCommands with a lifecycle generation and token, and run one at a
 * time on a single shared executor. Long steps call checkpoint, which throws
 * NativeVpnOperationCancelled once this instance loses ownership or its lifecycle moves on; the
 * catch paths then either restore the last good Xray config in place or retire the service.
 * Companion state (serviceOwner, commands, retirement, isRunning) is shared by all instances, so a
 * new instance can defer its commands until an older one has released its engines and descriptors.
 */
package site.callevik.meshguard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.dispatch.TaskHost
import com.v2ray.ang.service.TProxyService
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import libXray.DialerController
import org.amnezia.awg.GoBackend
import org.json.JSONObject

/**
 * VPN service that runs the Xray tunnel, with an AmneziaWG backup channel.
 */
class MeshGuardVpnService : VpnService() {
    /**
     * Holds the current TUN descriptor as primary and, once tun2socks or AmneziaWG has been
     * attached to that same descriptor, a second reference to it as secondary;
     * cleanupCancelledCommand restores in place only when both point at the same object.
     */
    private val tunState = TunFds()
    /**
     * Assigning a different descriptor through this property clears secondary, so a TUN with no
     * data plane attached yet is never treated as serving traffic. Assigning the same object
     * leaves both fields unchanged.
     */
    private var tunFd: ParcelFileDescriptor?
        get() = tunState.primary
        set(v) {
            if (tunState.primary !== v) {
                tunState.primary = v
                tunState.secondary = null
            }
        }
    /**
     * Probe binding of the config now in effect, guarded by its own monitor; set by
     * commitProbeConfig and cleared by invalidateProbeConfig before every Xray start and stop.
     */
    val probeConfigState = ProbeConfigState()
    // True while the AmneziaWG backup channel carries traffic.
    @Volatile private var awgActive = false
    /**
     * Controller registered with LibXray in startVpn and reused to reinitialise DNS after later
     * Xray restarts; null until the first full start.
     */
    private var dialerController: DialerController? = null
    /**
     * Guards startVpn and startAwg against a second concurrent start; cleared on success, on the
     * failure paths, when the in-place restart branch is taken, and on retirement.
     */
    @Volatile private var isStarting = false
    // Last successfully-applied config, used for in-place restart recovery.
    @Volatile private var lastGoodConfig: String? = null
    /**
     * Snapshot of the stored probe preferences taken when a binding is invalidated; attached to
     * the next prepared probe config so finishProbeMetadataTransfer can carry the stored epoch
     * forward if nothing changed in between.
     */
    private var probeMetadataTransfer: NativeProbeMetadataTransfer? = null
    /**
     * Probe loop started after a successful full start or in-place restart; it reports through
     * requestNativeRecovery and reads the binding through probeConfigState.
     */
    private var probeRunner: NativeProbeRunner? = null
    /**
     * Partial wake lock held for an Xray session; acquired once in startVpn and released by
     * cleanupVpnResources and onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Open and closed flags, a generation counter and the last issued token; every operation
     * carries a generation and token that checkpoint and publishServiceState compare against this
     * object.
     */
    private val lifecycle = GenerationGuard()
    /**
     * Accepted operations that have not run yet, keyed by token, each with the intent needed to
     * replay it; beginCommand allows at most 16 waiting entries.
     */
    private val acceptedCommands = NativeCommandQueue(this)
    /**
     * Records which native engines this instance has started, so stopAll and stopEngine tear down
     * only engines it owns and cleanupVpnResources can report whether any remain.
     */
    private val engineOwnership = EngineRegistry()
    /**
     * Built with ensureForeground as its first argument; admitStartCommand calls action() for
     * every start request, and startVpn calls finish() only until completed is set.
     */
    private val startAdmission = CompletionState({ ensureForeground() }, ServiceSupplier(this, 0))
    /**
     * Every TUN descriptor this instance has established and not yet closed; closeTun removes
     * entries, and a non-empty set makes cleanupVpnResources report resources as still held.
     */
    private val ownedTunFds = mutableSetOf<ParcelFileDescriptor>()
    /**
     * Per-process increasing number that tells instances apart in the log lines.
     */
    internal val instanceId = nextInstanceId.getAndIncrement()
    /**
     * Set once by retireNativeServiceLocked and never cleared; a retired instance releases new
     * commands in beginCommand and defers start requests in deferStartForRetirement.
     */
    @Volatile internal var retired = false
    /**
     * Set while a watchdog recovery task is queued so at most one waits at a time; cleared by each
     * early exit after it was set and by runNativeRecovery when the task ends.
     */
    private val nativeRecoveryQueued = AtomicBoolean(false)
    /**
     * Elapsed-realtime value of the last recovery that passed the throttle; null until the first
     * one.
     */
    private val nativeRecoveryThrottle = NullableLongBox()

    override fun onCreate() {
        super.onCreate()
        // A newly created instance becomes the owner at once and resets the shared running flag,
        // so an older instance still cleaning up fails its ownership checks from here on.
        synchronized(serviceOwner) { serviceOwner.service = this; isRunning = false }
        Log.i(TAG, ">>> onCreate called instance=$instanceId")
        createNotificationChannel()
        // startForeground is called in ensureForeground() only when a command is admitted
    }

    override fun onDestroy() {
        Log.i(TAG, ">>> onDestroy called instance=$instanceId")
        // Retiring first closes the lifecycle and registers this instance for cleanup; the
        // registry entry is then marked cancelled and deferred commands are replayed if no
        // retiring instance is still busy.
        retireNativeService(NativeVpnStopReason.ServiceDestroyed)
        synchronized(retirement) {
            retirement.services
                .find { it.service === this }
                ?.cancelled = true
            retirement.replayDeferredIfIdle()
        }
        releaseWakeLock()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, ">>> onRevoke called instance=$instanceId")
        // Retires exactly as destruction does, but with PermissionRevoked, which
        // reason.disablesRestore() uses to decide whether the persisted enabled flag is cleared.
        retireNativeService(NativeVpnStopReason.PermissionRevoked)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, ">>> onStartCommand action=${intent?.action} isRunning=$isRunning isStarting=$isStarting")

        // Each start-type action admits a tracked command and hands the extracted config to the
        // background executor; STOP and unknown actions are handled directly on this thread.
        when (intent?.action) {
            "START" -> {
                // A null pair means the request was rejected or deferred to a retiring
                // predecessor; START_STICKY is returned without queuing anything.
                val (config, command) = admitStartCommand(intent!!, startId, "config") ?: return START_STICKY
                Log.i(TAG, ">>> config received, length=${config.length}")
                enqueueOperation(command, ServiceCallback(this, config, 1))
            }
            "START_AWG" -> {
                val (conf, command) = admitStartCommand(intent!!, startId, "conf") ?: return START_STICKY
                enqueueOperation(command, ServiceCallback(this, conf, 0))
            }
            "HOTSWAP" -> {
                val newConfig = intent!!.getStringExtra("config")
                // A missing extra and an explicit 0 both mean the caller did not submit a tracked
                // command.
                val commandId =
                    intent.getLongExtra(COMMAND_ID_EXTRA, 0L).takeIf { it != 0L }
                // Replaying first lets a registry whose retiring instances have finished empty
                // out, so it no longer blocks the swap.
                val retiring = retired || synchronized(retirement) {
                    retirement.replayDeferredIfIdle()
                    retirement.services.isNotEmpty()
                }
                // A hot swap only replaces the config of a running Xray session; with no config,
                // no running tunnel, the AWG backup active, or a retirement in progress, the
                // request is dropped.
                if (retiring ||
                    newConfig == null ||
                    !isRunning ||
                    awgActive
                ) {
                    Log.w(TAG, ">>> HOTSWAP ignored (config=${newConfig != null}, running=$isRunning, awg=$awgActive)")
                    // A tracked command that will not run is claimed and cancelled here so it does
                    // not stay pending until its deadline.
                    commandId?.let { id ->
                        commands.claim(id, this)?.let { handle ->
                            handle.queue.cancel(handle)
                        }
                    }
                    return START_STICKY
                }
                Log.i(TAG, ">>> HOTSWAP requested (config ${newConfig.length} bytes)")
                // This path does not go through admitStartCommand, so it calls ensureForeground
                // itself once a command has been admitted.
                val command = beginCommand(intent, startId) ?: return START_STICKY
                ensureForeground()
                enqueueOperation(command, ServiceCallback(this, newConfig, 2))
            }
            "STOP" -> {
                Log.i(TAG, ">>> STOP requested")
                // Everything runs under the serviceOwner monitor, so no command can be admitted
                // between cancelling the queue and retiring; clearing the persisted enabled flag
                // keeps a later sticky restart from bringing the tunnel back.
                synchronized(serviceOwner) {
                    synchronized(commands) { commands.cancelAll() }
                    retirement.closeAll()
                    ConfigStore.disableVpn(this)
                    retireNativeService(NativeVpnStopReason.ExplicitStop)
                }
            }
            else -> {
                // A null intent means the OS restarted the sticky service.
                // If the VPN was user-enabled, restore from the last persisted config.
                if (intent == null && !isRunning) {
                    // Restore happens only while the persisted vpn_enabled flag is true; the saved
                    // config is wrapped in a START intent without a command id, so beginCommand
                    // submits and claims a new command for it.
                    val prefs = getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                    val vpnEnabled = prefs.getBoolean("vpn_enabled", false)
                    if (vpnEnabled) {
                        val lastConfig = ConfigStore.loadLastConfig(this)
                        if (lastConfig != null) {
                            Log.i(TAG, ">>> null intent (OS restart) — restoring VPN from saved config")
                            val restartIntent = Intent(this, MeshGuardVpnService::class.java)
                                .setAction("START")
                                .putExtra("config", lastConfig)
                            val (restoredConfig, restartCommand) =
                                admitStartCommand(restartIntent, startId, "config")
                                    ?: return START_STICKY
                            enqueueOperation(restartCommand, ServiceCallback(this, restoredConfig, 3))
                        } else {
                            Log.w(TAG, ">>> null intent but no saved config — stopping")
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        // Both outcomes return here and skip the unknown-action handling below.
                        return START_STICKY
                    }
                }
                Log.w(TAG, ">>> Unknown action: ${intent?.action}, isRunning=$isRunning")
                // The service is stopped only when no tunnel is up, so a stray intent never ends a
                // live session.
                if (!isRunning) stopSelf()
            }
        }

        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep the VPN running when the app is swiped away from recents.
        Log.i(TAG, "App removed from recents, VPN continues")
        super.onTaskRemoved(rootIntent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Only the unbind of the platform VPN interface retires the service; returning false means
        // onRebind is not requested.
        if (intent?.action == VpnService.SERVICE_INTERFACE) {
            Log.i(TAG, ">>> final VPN onUnbind instance=$instanceId")
            retireNativeService(NativeVpnStopReason.FrameworkUnbound)
        }
        return false
    }

    /**
     * Returns the config text and an admitted operation, or null when the start was rejected or
     * deferred. With the extra missing, any tracked command named by the intent is cancelled and
     * the start id goes to retireRejectedStart. With it present, a start arriving while a
     * predecessor is still retiring is deferred rather than begun.
     */
    private fun admitStartCommand(
        intent: Intent,
        startId: Int,
        extra: String,
    ): Pair<String, NativeVpnOperation>? {
        // Runs before the extra is checked, so it also happens for requests that are then
        // rejected.
        startAdmission.action()
        val value = intent.getStringExtra(extra)
        if (value == null) {
            Log.e(TAG, ">>> No $extra provided!")
            intent.getLongExtra(COMMAND_ID_EXTRA, 0L)
                .takeIf { it != 0L }
                ?.let { commands.claim(it, this) }
                ?.let { pending -> pending.queue.cancel(pending) }
            retireRejectedStart(startId)
            return null
        }
        return serviceOwner.locked {
            if (deferStartForRetirement(intent, startId)) null
            else beginCommand(intent, startId)?.let { command -> value to command }
        }
    }

    /**
     * Turns a start intent into an operation stamped with the current lifecycle generation and a
     * fresh token, or returns null after releasing, detaching or rejecting the command. All of it
     * runs under the serviceOwner monitor; the nested synchronized on the same object below is
     * allowed because JVM monitors are reentrant.
     */
    private fun beginCommand(
        intent: Intent,
        startId: Int,
    ): NativeVpnOperation? {
        synchronized(serviceOwner) {
            val commandId = intent.getLongExtra(COMMAND_ID_EXTRA, 0L)
            // A retired instance, or one that no longer owns the service, releases the pending
            // command instead of claiming it.
            if (retired || !serviceOwner.isOwner(this)) {
                commands.findPending(commandId)?.release()
                return null
            }
            // With no command id supplied, a new command is submitted with a deadline COMMAND_ACK_GRACE_MS after
            // commands.clock() and claimed immediately.
            val command = (if (commandId == 0L) {
                commands.submit(applicationContext, commands.clock() + VpnPlugin.COMMAND_ACK_GRACE_MS, ValueTransform(2))
                    ?.let { commands.claim(it.id, this) }
            } else commands.claim(commandId, this))
                ?: run {
                    // Submission or claim failed: the start is rejected, and the service may stop
                    // if nothing else is active.
                    retireRejectedStart(startId)
                    return null
                }
            // A command that is already waiting in acceptedCommands is not admitted a second time.
            if (acceptedCommands.containsCommand(command)) {
                return null
            }
            var operation: NativeVpnOperation? = null
            synchronized(serviceOwner) {
                if (serviceOwner.service === this) {
                    synchronized(lifecycle) {
                        if (!lifecycle.closed) {
                            // Example: closed=false, open=false, generation=4, lastToken=7 gives
                            // open=true, generation=5 and an operation (5, 8); a second command
                            // while still open gets (5, 9) in the same generation.
                            if (!lifecycle.open) {
                                lifecycle.open = true
                                lifecycle.generation++
                            }
                            operation = NativeVpnOperation(lifecycle.generation, ++lifecycle.lastToken, command)
                        }
                    }
                }
            }
            val admitted = operation
            if (admitted != null) {
                // The retry intent records the claimed id, so a replay after deferral targets this
                // same command instead of submitting a new one.
                val retryIntent = Intent(intent).putExtra(COMMAND_ID_EXTRA, command.id)
                synchronized(acceptedCommands) {
                    // Entries that already ran are purged first, so the cap below counts only
                    // commands still waiting.
                    acceptedCommands.commands.entries
                        .removeAll { it.value.done }
                    val accepted = admitted.command
                    // The operation is stored only if its command is still live, still claimed by
                    // this service and not already tracked; otherwise it falls through to be
                    // detached.
                    if (accepted != null &&
                        accepted.queue.isLive(accepted) &&
                        accepted.claimedBy === acceptedCommands.service &&
                        !acceptedCommands.containsCommand(accepted)
                    ) {
                        // With 16 entries already waiting, the command is detached instead of
                        // stored, and null is returned.
                        if (acceptedCommands.commands.size < 16) {
                            acceptedCommands.commands[admitted.token] =
                                NativeCommandEntry(
                                    NativeCommandRequest(
                                        operation = admitted,
                                        intent = retryIntent,
                                    ),
                                )
                            return admitted
                        }
                        accepted.detachService(acceptedCommands.service)
                    }
                }
            }
            // Any path that did not store the operation detaches the command from this service
            // before returning null.
            command.detachService(this)
            return null
        }
    }

    private fun buildNotification(text: String): Notification {
        // Immutable pending intent that opens MainActivity from the ongoing notification;
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
        val openAppIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MeshGuard")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentIntent(openAppIntent)
            .setOngoing(true)
            .build()
    }

    private fun checkpoint(command: NativeVpnOperation) {
        // Ownership is checked first, so a replaced or retired instance aborts even if its
        // lifecycle would still accept the operation.
        if (!serviceOwner.isOwner(this)) throw NativeVpnOperationCancelled()
        lifecycle.requireValid(command)
    }

    /**
     * Handles an operation that was cancelled mid-run. It puts the last good Xray config back in
     * place only when this instance still owns the service, the lifecycle matches the operation, a
     * last good config exists, AWG is not active, and the current TUN already had tun2socks
     * attached (secondary is that same object). Every other case retires the service with
     * CommandFailed.
     */
    private fun cleanupCancelledCommand(command: NativeVpnOperation) {
        val lastGood = lastGoodConfig
        val currentTun = tunFd
        if (!serviceOwner.isOwner(this) || !lifecycle.matchesCommand(command) || lastGood == null || awgActive || currentTun == null || tunState.secondary !== currentTun) {
            retireNativeService(NativeVpnStopReason.CommandFailed)
            return
        }
        // This copy carries no tracked command, so publishServiceState runs its updates directly
        // instead of through queue.runIfLive.
        val cleanupCommand = NativeVpnOperation(command.generation, command.token, null)
        // If the copy is no longer current, the method returns without restoring and without
        // retiring.
        if (!lifecycle.isCurrent(cleanupCommand)) return
        try {
            lifecycle.requireValid(cleanupCommand)
            // cancelRestore makes restartInPlace throw when the split-tunnel builder cannot be
            // prepared, which lands in the catch below and retires the service.
            restartInPlace(lastGood, cleanupCommand, cancelRestore = true)
            if (isRunning) {
                // After a successful restore only the descriptor now in tunFd is kept; every other
                // TUN this instance established is closed.
                ownedTunFds
                    .filterNot { it === tunFd }
                    .forEach(::closeTun)
            }
        } catch (cancelled: NativeVpnOperationCancelled) {
            retireNativeService(NativeVpnStopReason.CommandFailed)
        }
    }

    /**
     * Releases what the service holds and reports whether the release is complete. The result is
     * true only when no engine of this registry still maps to it in EngineRegistry.owners,
     * ownedTunFds is empty and tunFd is null; runRetirementCleanup stores it as the registry
     * entry's stopped flag.
     */
    private fun cleanupVpnResources(): Boolean {
        Log.i(TAG, ">>> stopVpn called. isRunning=$isRunning")
        synchronized(probeConfigState) {probeConfigState.value=null}
        probeMetadataTransfer=null
        // publishStopped clears the shared running flag only while this instance still owns the
        // service.
        publishStopped()
        tunState.secondary = null

        awgActive = false
        lastGoodConfig = null
        probeRunner?.stop()
        probeRunner = null

        // Release WakeLock
        releaseWakeLock()

        // Stop the native engines and release the TUN descriptors, then report
        // whether any resource is still held.
        try {
            engineOwnership.stopAll(
                ::stopXrayNative,
                { TProxyService.TProxyStopService() },
                ::stopAwgNative,
                ServiceSupplier(this, 1),
            )
        } catch (e: Exception) {
            // A failure is only logged; anything left unreleased shows up in the false result
            // below.
            Log.w(TAG, ">>> Native engine cleanup failed: ${e.javaClass.simpleName}")
        }

        Log.i(TAG, ">>> stopVpn done")
        return engineOwnership.engines.none { EngineRegistry.owners[it] === engineOwnership } &&
            ownedTunFds.isEmpty() && tunFd == null
    }

    /**
     * Removes a descriptor from ownedTunFds only once it is known to be closed: after a normal
     * close, or after a failed close if its file descriptor is no longer valid. One that failed to
     * close and is still valid stays tracked, so cleanupVpnResources keeps reporting resources as
     * held. Null is ignored.
     */
    private fun closeTun(descriptor: ParcelFileDescriptor?) {
        if (descriptor == null) return
        try { descriptor.close(); ownedTunFds.remove(descriptor) }
        catch (_: Exception) { if (!descriptor.fileDescriptor.valid()) ownedTunFds.remove(descriptor) }
    }

    /**
     * Publishes the new binding to the probe runner and drops any pending metadata transfer, which
     * belongs to the previous binding.
     */
    private fun commitProbeConfig(prepared: PreparedProbeConfig){
        synchronized(probeConfigState){probeConfigState.value=prepared.binding}
        probeMetadataTransfer=null
    }

    private fun createNotificationChannel() {
        // Low importance keeps the persistent VPN notification quiet; the badge is turned off as
        // well.
        val channel = NotificationChannel(
            CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Configures and establishes the TUN device, returning null if establish returns null or
     * throws. With a profile, an address "host/24" becomes addAddress(host, 24), one with no slash
     * or a non-numeric prefix gets 32, and routes are parsed the same way with 0 as default.
     * Without a profile, a fixed IPv4 and IPv6 address pair, default routes for both families and
     * three DNS servers are used.
     */
    private fun createTunInterface(
        command: NativeVpnOperation,
        builder: Builder,
        profile: Profile?,
    ): ParcelFileDescriptor? {
        checkpoint(command)
        val tun = try {
            builder
                .setSession("MeshGuard")
                .setMtu(profile?.mtu ?: TUN_MTU)
                .setBlocking(true)
                .apply {
                    if (profile != null) {
                        profile.addresses.forEach {
                            addAddress(it.substringBefore('/'), it.substringAfter('/', "32").toIntOrNull() ?: 32)
                        }
                        profile.allowedIps.forEach {
                            addRoute(it.substringBefore('/'), it.substringAfter('/', "0").toIntOrNull() ?: 0)
                        }
                        profile.dns.forEach { addDnsServer(it) }
                    } else {
                        addAddress("26.26.26.1", 30).addRoute("0.0.0.0", 0)
                            .addAddress("fd00::1", 128).addRoute("::", 0)
                            .addDnsServer("8.8.8.8").addDnsServer("1.1.1.1").addDnsServer("2001:4860:4860::8888")
                    }
                }
                .also { checkpoint(command) }
                .establish()
                ?.also {
                    // The descriptor is tracked and made primary before the last checkpoint, so a
                    // cancellation here still leaves it for cleanup to close.
                    ownedTunFds += it
                    tunState.primary = it
                    tunState.secondary = null
                    checkpoint(command)
                }
        } catch (cancelled: NativeVpnOperationCancelled) {
            // Cancellation propagates; any other failure is logged and reported as null.
            throw cancelled
        } catch (e: Exception) {
            Log.e(TAG, "TUN establish failed", e)
            null
        }
        return tun
    }

    /**
     * Parks a tracked command until retiring instances have finished, then replays it as a new
     * service start. The retry intent carries the command id, and HOTSWAP becomes START because
     * the next instance has no running tunnel to swap. A command no longer pending or already
     * stored is left alone; beyond 16 waiting commands it is released. Storing one also starts
     * onStop for retiring entries that are neither stopped nor already running.
     */
    private fun deferCommand(command: NativeVpnCommand, intent: Intent) {
        val application = applicationContext
        val retryIntent =
            Intent(intent).putExtra(COMMAND_ID_EXTRA, command.id).apply {
                action = if (action == "HOTSWAP") "START" else action
            }
        synchronized(retirement) {
            retirement.removeDead()
            if (command.queue.isPending(command) &&
                    !retirement.pending.containsKey(command.id)) {
                if (retirement.pending.size >= 16) command.release()
                else {
                    retirement.pending[command.id] = DeferredCommand(command, ServiceIntentSupplier(command, application, retryIntent))
                    retirement.services
                        .filterNot { it.stopped || it.running }
                        .forEach { retiring ->
                            retiring.running = true
                            retiring.onStop()
                        }
                    retirement.replayDeferredIfIdle()
                }
            }
        }
        // command.deadlineMillis is compared with nanoTime converted to milliseconds. For example, an epoch
        // 5 000 ms ahead posts the release 5 000 ms later. A past epoch gives a negative delay,
        // which is clamped to 0 and releases on the next main-loop turn.
        val delay = command.deadlineMillis - System.nanoTime() / 1_000_000
        mainHandler.postDelayed(ServiceTask(command, 0), delay.coerceAtLeast(0))
    }

    /**
     * Returns false only when this instance is not retired and, after replaying what it can, the
     * retirement registry is empty. Otherwise it takes the start over: a command is found or
     * submitted, this instance retires itself, the command is deferred to the next instance, and
     * stopSelfResult ends this start id. If no command can be obtained, the start is rejected and
     * true is still returned.
     */
    private fun deferStartForRetirement(intent: Intent, startId: Int): Boolean {
        synchronized(serviceOwner) {
            if (!retired) synchronized(retirement) {
                retirement.replayDeferredIfIdle()
                if (retirement.services.isEmpty()) return false
            }
            val commandId = intent.getLongExtra(COMMAND_ID_EXTRA, 0L)
            val command =
                if (commandId == 0L) {
                    commands.submit(applicationContext, commands.clock() + VpnPlugin.COMMAND_ACK_GRACE_MS, ValueTransform(3))
                } else commands.findPending(commandId)
            if (command == null) {
                retireRejectedStart(startId)
                return true
            }
            retireNativeService(NativeVpnStopReason.ServiceDestroyed)
            deferCommand(command, intent)
            stopSelfResult(startId)
            return true
        }
    }

    /**
     * Runs one accepted operation on the background executor. It runs only if this instance is not
     * retired, the lifecycle treats the operation as current, and its entry is present, identical,
     * not yet done, and its command is live and claimed by this service; setting done inside the
     * lock makes a second run of the same entry impossible. A cancellation goes to
     * cleanupCancelledCommand, and the finally block always removes the entry and detaches the
     * command.
     */
    private fun enqueueOperation(
        command: NativeVpnOperation,
        operation: (NativeVpnOperation) -> Any?,
    ) {
        ioExecutor.execute {
            try {
                val admitted = synchronized(serviceOwner) {
                    !retired && lifecycle.isCurrent(command) && synchronized(acceptedCommands) {
                        val entry = acceptedCommands.commands[command.token]
                        val tracked = command.command
                        if (entry != null && entry.request.operation == command && !entry.done &&
                            tracked != null && tracked.queue.isLive(tracked) &&
                            tracked.claimedBy === acceptedCommands.service
                        ) {
                            entry.done = true
                            true
                        } else false
                    }
                }
                // isCurrent is checked again outside the lock, since retirement may have advanced
                // the lifecycle after admission.
                if (admitted && lifecycle.isCurrent(command)) {
                    try {
                        lifecycle.requireValid(command)
                        operation(command)
                    } catch (cancelled: NativeVpnOperationCancelled) {
                        cleanupCancelledCommand(command)
                    }
                }
            } finally {
                synchronized(serviceOwner) {
                    synchronized(acceptedCommands) {
                        if (acceptedCommands.commands[command.token]?.request?.operation == command) {
                            acceptedCommands.commands.remove(command.token)
                        }
                    }
                    command.command?.detachService(this)
                }
                // With no tunnel running and no TUN held, the owner stops itself if the
                // operation's generation still matches; bumping it closes the window, so the next
                // admitted command opens a fresh one, for example 5 becomes 6 here and the next
                // start reopens at 7.
                if (!isRunning && ownedTunFds.isEmpty()) {
                    synchronized(serviceOwner) {
                        if (serviceOwner.service === this) {
                            synchronized(lifecycle) {
                                if (lifecycle.matchesGeneration(command)) {
                                    lifecycle.open = false
                                    lifecycle.generation++
                                    stopForeground(STOP_FOREGROUND_REMOVE)
                                    stopSelf()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun enqueueRetirementCleanup() {
        // Queued on the single executor, so cleanup starts only after the operation running there
        // has returned.
        ioExecutor.execute(ServiceRunnable(this, 0))
    }

    /**
     * On Android 14 and later the Foreground helper is tried first; any failure falls back to
     * plain startForeground, and a second failure is only logged.
     */
    private fun ensureForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Foreground.start(this, buildNotification("Подключение..."))
            } else {
                startForeground(NOTIFICATION_ID, buildNotification("Подключение..."))
            }
        } catch (e: Exception) {
            Log.e(TAG, ">>> startForeground FAILED: ${e.javaClass.simpleName}: ${e.message}", e)
            try {
                // Fall back to the plain startForeground call
                startForeground(NOTIFICATION_ID, buildNotification("Подключение..."))
            } catch (e2: Exception) {
                Log.e(TAG, ">>> Foreground fallback ALSO FAILED", e2)
            }
        }
    }

    /**
     * Tears the service down after a failed restart. The checkpoint comes first, so a cancelled
     * operation propagates instead of retiring here. tunFd is pointed at the newest descriptor,
     * the new one if it exists or else the old one; when the object changes, the setter also
     * clears secondary.
     */
    private fun failRestart(oldTun: ParcelFileDescriptor?, newTun: ParcelFileDescriptor?, command: NativeVpnOperation) {
        checkpoint(command)
        tunFd = newTun ?: oldTun
        updateNotification("Ошибка подключения")
        stopVpn(command)
    }

    /**
     * Carries the stored probe epoch over to the new binding when nothing relevant changed.
     * probe_config_epoch is written only if the transfer has the same fingerprint, the new binding
     * is still current, and the auth epochs, network context and the eleven projected preference
     * values all equal those captured by invalidateProbeConfig. Any exception is swallowed, so
     * probe bookkeeping never fails a start.
     */
    private fun finishProbeMetadataTransfer(prepared: PreparedProbeConfig){
        val transfer=prepared.transfer ?: return
        if(prepared.binding.fingerprint!=transfer.binding.fingerprint) return
        val network=applicationContext.platformProbeNetworkContext()
        try{
            synchronized(NativeProbeSupport.lock){
                val prefs=getSharedPreferences("meshguard_prefs",Context.MODE_PRIVATE)
                val allPrefs=prefs.all
                if(!VpnHelper.isBindingCurrent(prepared.binding)) return
                // A missing or non-Long stored value counts as auth epoch 0.
                val savedAuthEpoch=allPrefs["probe_auth_epoch"] as? Long ?: 0L
                if(transfer.binding.fingerprint!=prepared.binding.fingerprint || transfer.binding.authEpoch != prepared.binding.authEpoch || transfer.authEpoch != prepared.binding.authEpoch || savedAuthEpoch!=transfer.authEpoch || transfer.network!=network || transfer.metadata!=probeMetadataProjection(allPrefs)) return
                prefs.edit().putString("probe_config_epoch",prepared.binding.epoch).apply()
            }
        }catch(_:Exception){}
    }

    /**
     * Hot-swap the Xray side of the tunnel WITHOUT closing the TUN interface.
     *
     * If the new config fails, the last-good config is restored; if that also
     * fails, the service is torn down.
     */
    private fun hotSwapXray(newConfig: String, command: NativeVpnOperation) {
        checkpoint(command)
        // A rejected split-tunnel policy cancels the tracked command inside
        // prepareSplitTunnelBuilder, and the swap returns before Xray is touched.
        prepareSplitTunnelBuilder(command) ?: return
        val t0 = System.currentTimeMillis()
        try {
            Log.i(TAG, ">>> HOTSWAP: stopping old Xray...")
            // Only Xray is stopped; the TUN descriptor and tun2socks stay up through the swap.
            stopXray()
            checkpoint(command)
            Log.i(TAG, ">>> HOTSWAP: starting new Xray (${newConfig.length} bytes)...")
            val ok = runXray(newConfig)
            checkpoint(command)
            val elapsed = System.currentTimeMillis() - t0
            if (!ok) {
                // New config rejected — try last-good before giving up (TUN kept open either way).
                Log.e(TAG, ">>> HOTSWAP: new Xray FAILED — restoring last-good config")
                if (restoreLastGoodXray(command)) {
                    Log.i(TAG, ">>> HOTSWAP: restored last-good — tunnel kept alive")
                    updateNotification("Подключено")
                    // lastGoodConfig is left unchanged, so it still names the config that was just
                    // restored.
                    publishServiceState(command, false) { onStateChanged?.invoke(true) }
                } else {
                    Log.e(TAG, ">>> HOTSWAP: last-good restore FAILED — tearing down")
                    // Passing null as the new descriptor keeps tunFd as it is before retiring.
                    failRestart(tunFd, null, command)
                }
                return
            }
            // DNS is reinitialised after the new Xray is up; the start and in-place restart paths
            // do it before runXray instead.
            dialerController?.let(::initXrayDns)
            Log.i(TAG, ">>> HOTSWAP: SUCCESS in ${elapsed}ms (TUN/tun2socks untouched)")
            // The config save and the probe binding are prepared here and passed to
            // publishServiceState, which checks the operation before running its update.
            val commitConfig = prepareAppliedConfig(newConfig)
            val probe = prepareProbeConfig(newConfig)
            updateNotification("Подключено")
            publishServiceState(command, true, ServiceStepSupplier(this, newConfig, probe, command, commitConfig, 2))
            finishProbeMetadataTransfer(probe)
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            // Any other exception also falls back to the last good config; teardown happens only
            // if that restore fails as well.
            Log.e(TAG, ">>> HOTSWAP: exception: ${e.message}", e)
            // Saved-config restore (as above)
            if (restoreLastGoodXray(command)) {
                updateNotification("Подключено")
                publishServiceState(command, false) { onStateChanged?.invoke(true) }
            } else failRestart(tunFd, null, command)
        }
    }

    private fun initXrayDns(controller: DialerController) {
        // Xray is marked as owned before the DNS call, so a throwing call still leaves it in the
        // registry for stopAll.
        engineOwnership.startEngine(NativeVpnEngine.Xray)
        LibXray.initDns(controller)
    }

    /**
     * Drops the current probe binding before Xray restarts or stops. If the stored probe
     * preferences still describe it (same epoch, fingerprint, context auth epoch and auth epoch),
     * a transfer snapshot with the current network and projected metadata is kept for the next
     * prepareProbeConfig; otherwise the pending transfer is cleared. Reading and comparing happen
     * under NativeProbeSupport.lock, the lock finishProbeMetadataTransfer writes under.
     */
    private fun invalidateProbeConfig(){
        val old=synchronized(probeConfigState){probeConfigState.value}
        if(old!=null){
            val network=applicationContext.platformProbeNetworkContext()
            synchronized(NativeProbeSupport.lock){
                val probePrefs=ConfigStore.readProbePrefs(applicationContext)
                probeMetadataTransfer=if(probePrefs["probe_config_epoch"]==old.epoch&&probePrefs["probe_config_fingerprint"]==old.fingerprint&&probePrefs["probe_context_auth_epoch"]==old.authEpoch&&(probePrefs["probe_auth_epoch"] as? Long ?: 0L)==old.authEpoch) NativeProbeMetadataTransfer(old,probePrefs["probe_auth_epoch"] as? Long ?: 0L,network,probeMetadataProjection(probePrefs)) else null
            }
        }
        synchronized(probeConfigState){probeConfigState.value=null}
    }

    /**
     * Each runner reads the binding live through probeConfigState.current() and reports to
     * requestNativeRecovery.
     */
    private fun newNativeProbeRunner()=NativeProbeRunner(applicationContext,::requestNativeRecovery){probeConfigState.current()}

    /**
     * A watchdog request belongs to this session only if its binding equals the current one, it
     * was raised on the current network context, and its auth epoch equals the stored one, where a
     * missing stored value counts as 0.
     */
    private fun ownsProbeRecovery(watchdog: NativeProbeWatchdogContext): Boolean {
        val binding=watchdog.binding?:return false
        synchronized(probeConfigState){if(probeConfigState.value!=binding) return false}
        if(applicationContext.platformProbeNetworkContext()!=watchdog.network) return false
        val probePrefs=ConfigStore.readProbePrefs(applicationContext)
        return (probePrefs["probe_auth_epoch"] as? Long ?: 0L)==watchdog.authEpoch
    }

    /**
     * Returns the deferred save built by ConfigStore.prepareConfigSave; if building it throws, a
     * no-op is returned so the start or swap still completes without persisting the config.
     */
    private fun prepareAppliedConfig(config: String): () -> Any? {
        try {
            return ConfigStore.prepareConfigSave(this, config)
        } catch (e: Exception) {
            Log.w(TAG, ">>> prepareAppliedConfig failed: ${e.javaClass.simpleName}")
            return {}
        }
    }

    /**
     * Builds a new binding for a config: a unique epoch from the shared prefix and counter, the
     * lowercase hex SHA-256 of the UTF-8 text (64 characters, two per byte, so a byte of 10
     * becomes "0a"), and the stored auth epoch or 0. The pending metadata transfer is attached as
     * it is.
     */
    private fun prepareProbeConfig(config: String): PreparedProbeConfig {
        val authEpoch = ConfigStore.readProbePrefs(applicationContext)["probe_auth_epoch"] as? Long ?: 0L
        val epoch = "${NativeProbeSupport.epochPrefix}:${NativeProbeSupport.nextId.getAndIncrement()}"
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(config.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return PreparedProbeConfig(NativeProbeConfigBinding(epoch, fingerprint, authEpoch), probeMetadataTransfer)
    }

    /**
     * Returns a builder with the stored per-app policy applied, or null if applying it throws. On
     * null, a tracked command still claimed by this service and live is marked SplitTunnelRejected
     * and cancelled, and the notification changes only when no tunnel is running, so a rejected
     * policy never overwrites the text of a live session.
     */
    private fun prepareSplitTunnelBuilder(command: NativeVpnOperation): Builder? {
        checkpoint(command)
        val builder = try {
            val policy = VpnHelper.loadPolicy(applicationContext)
            Builder().apply {
                policy.applyRules(
                    packageName,
                    BuilderRouteFunction(this, 1),
                    BuilderRouteFunction(this, 0),
                )
            }.also { checkpoint(command) }
        } catch(cancelled: NativeVpnOperationCancelled){throw cancelled} catch (error: Exception) { Log.w(TAG,"Split configuration rejected: ${error.javaClass.simpleName}"); command.command?.let { tracked -> synchronized(tracked.queue) { if (tracked.claimedBy === this && tracked.queue.isLive(tracked)) { tracked.failure = NativeVpnCommandFailure.SplitTunnelRejected; tracked.queue.cancel(tracked) } } }; if(!isRunning) updateNotification("Проверьте выбранные приложения"); null }
        return builder
    }

    /**
     * Selects the eleven probe keys compared across restarts; a missing key maps to null, so a key
     * absent both before and after counts as unchanged.
     */
    private fun probeMetadataProjection(prefs:Map<String,Any?>):Map<String,Any?> =
        listOf("probe_config_epoch","probe_config_fingerprint","probe_context_auth_epoch","probe_device_id","probe_asn","probe_isp_name","probe_asn_network_identity","probe_path_type","probe_server_name","probe_path_id","probe_bridge_name").associateWithTo(mutableMapOf()){key->prefs[key]}

    /**
     * Collects the IPv4 and IPv6 transport sockets of the current AmneziaWG tunnel and excludes
     * each from the VPN with protect. A negative tunnel handle or a throwing call yields -1, and
     * only descriptors above 0 are protected.
     */
    private fun protectAwgSockets() {
        val candidates = mutableListOf<Int>()
        candidates += runCatching { if (AwgConfigParser.tunnelHandle >= 0) GoBackend.awgGetSocketV4(AwgConfigParser.tunnelHandle) else -1 }.getOrElse { Log.e("MeshGuard/AWG", ">>> awgGetSocket threw: ${it.message}"); -1 }
        candidates += runCatching { if (AwgConfigParser.tunnelHandle >= 0) GoBackend.awgGetSocketV6(AwgConfigParser.tunnelHandle) else -1 }.getOrElse { Log.e("MeshGuard/AWG", ">>> awgGetSocket threw: ${it.message}"); -1 }
        for (fd in candidates) {
            if (fd > 0) Log.i(TAG, ">>> AWG: protect(socket=$fd) = ${protect(fd)}")
        }
    }

    /**
     * Applies a state update while holding the serviceOwner and lifecycle monitors, after
     * requireValid has accepted the operation. A tracked operation goes through queue.runIfLive
     * with the running flag; one without a command runs the update directly. If this instance no
     * longer owns the service, nothing runs and NativeVpnOperationCancelled is thrown.
     */
    private fun publishServiceState(command: NativeVpnOperation, running: Boolean, update: () -> Any?) {
        if (!synchronized(serviceOwner) {
                if (serviceOwner.service !== this) return@synchronized false
                synchronized(lifecycle) {
                    lifecycle.requireValid(command)
                    val tracked = command.command
                    if (tracked != null) {
                        tracked.queue.runIfLive(tracked, running, update)
                    } else update()
                }
                true
            }
        ) throw NativeVpnOperationCancelled()
    }

    /**
     * isStarting is cleared unconditionally, while the shared flag and callback change only for
     * the owner, so a retiring instance cannot report a newer one as stopped.
     */
    private fun publishStopped() {
        isStarting = false
        synchronized(serviceOwner) {
            if (serviceOwner.service === this) {
                isRunning = false
                onStateChanged?.invoke(false)
            }
        }
    }

    /**
     * The reference is cleared even when the lock was no longer held; exceptions from release are
     * ignored.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            Log.i(TAG, ">>> WakeLock released")
        } catch (e: Exception) {}
    }

    /**
     * Entry point for the probe runner's restart requests. A request is dropped unless this
     * instance owns a running Xray session with a last good config and the watchdog context
     * matches; compareAndSet then lets one through at a time. The throttle allows one recovery per
     * 600 000 ms: with the last at 1 000 000 and now at 1 300 000 the gap is 300 000, so the
     * request is dropped. The restart itself runs on the executor.
     */
    fun requestNativeRecovery(
        configFingerprint: String,
        watchdog: NativeProbeWatchdogContext,
    ) {
        if (!serviceOwner.isOwner(this) ||
            !isRunning ||
            awgActive ||
            lastGoodConfig == null ||
            !ownsProbeRecovery(watchdog) ||
            !nativeRecoveryQueued.compareAndSet(false, true)
        ) {
            return
        }
        // elapsedRealtime keeps counting through deep sleep, so the throttle window spans idle
        // periods.
        val now = SystemClock.elapsedRealtime()
        synchronized(nativeRecoveryThrottle) {
            val last = nativeRecoveryThrottle.value
            // A recorded time later than now is treated as too recent as well.
            if (last != null && (now < last || now - last < 600_000L)) {
                nativeRecoveryQueued.set(false)
                return
            }
            nativeRecoveryThrottle.value = now
        }
        Log.w(TAG, ">>> Native watchdog requested in-place recovery: $configFingerprint")
        // A null token means no operation generation is open, so there is nothing to restart
        // against.
        val command = lifecycle.currentToken()
        // The config is captured now and compared again when the task runs, so a swap in between
        // cancels the recovery.
        val configSnapshot = lastGoodConfig
        if (command == null) {
            nativeRecoveryQueued.set(false)
            return
        }
        try {
            ioExecutor.execute(DelayedTask(this, command, configSnapshot, watchdog))
        } catch (error: RuntimeException) {
            nativeRecoveryQueued.set(false)
            Log.w(TAG, ">>> Native watchdog recovery could not be queued: ${error.message}")
        }
    }

    /**
     * Repeats every check of requestNativeRecovery at execution time, and also requires
     * lastGoodConfig to equal the snapshot and the generation to still match. It is skipped
     * whenever flutterAlive is true; otherwise it restarts in place with the last good config.
     */
    private fun requestNativeRecoveryInner(
        configSnapshot: String?,
        command: NativeVpnOperation,
        watchdog: NativeProbeWatchdogContext,
    ) {
        val lastGood = lastGoodConfig
        if (!serviceOwner.isOwner(this) ||
            !isRunning ||
            awgActive ||
            lastGood == null ||
            lastGood != configSnapshot ||
            !lifecycle.matchesGeneration(command) ||
            flutterAlive ||
            !ownsProbeRecovery(watchdog)) return
        restartInPlace(lastGood, command)
    }

    /**
     * Replaces the running Xray config while the tunnel stays up. Order: stop Xray, start the new
     * config with retries, establish a new TUN, move tun2socks onto it, then close the old TUN,
     * which stays open until the new tun2socks has started. If the new config never starts, the
     * last good one is restored on the existing TUN. cancelRestore turns a rejected split-tunnel
     * builder into a cancellation instead of a silent return.
     */
    private fun restartInPlace(
        newConfig: String,
        command: NativeVpnOperation,
        builder: Builder? = null,
        cancelRestore: Boolean = false,
    ) {
        checkpoint(command)
        val tunBuilder = builder ?: prepareSplitTunnelBuilder(command)
        if (tunBuilder == null) {
            if (cancelRestore) throw NativeVpnOperationCancelled()
            return
        }
        val oldTun = tunFd
        var newTun: ParcelFileDescriptor? = null
        try {
            // 1) Stop only the Xray engine.
            Log.i(TAG, ">>> restartInPlace: stopping old Xray...")
            stopXray()
            checkpoint(command)
            // DNS is re-registered with the controller before the first attempt, as in startVpn.
            dialerController?.let(::initXrayDns)

            // 2) Start the new config, up to three attempts; the first retry refreshes geo assets.
            var ok = false
            var geoRefreshed = false
            for (attempt in 1..3) {
                checkpoint(command)
                Log.i(TAG, ">>> restartInPlace: new Xray attempt $attempt/3 (${newConfig.length} bytes)")
                ok = runXray(newConfig)
                checkpoint(command)
                if (ok) break
                // Example: attempt 1 fails and geo assets are refreshed; attempt 2 fails and the
                // loop waits 1000 ms; attempt 3 fails with no extra wait. After each of the first
                // two failures LibXray.stop() is called with its exceptions ignored.
                if (attempt < 3) {
                    if (!geoRefreshed) {
                        LibXray.refreshGeoAssets(applicationContext)
                        geoRefreshed = true
                    } else {
                        Thread.sleep(1000)
                    }
                    try { LibXray.stop() } catch (e: Exception) {}
                }
            }
            if (!ok) {
                // Restore the previous config — on success the old tunnel continues.
                Log.e(TAG, ">>> restartInPlace: new Xray FAILED — restoring last-good config")
                if (restoreLastGoodXray(command)) {
                    Log.i(TAG, ">>> restartInPlace: restored last-good (kept previous route)")
                    updateNotification("Подключено")
                    // The previous TUN and tun2socks are still in place, so only the running flag
                    // and the state callback are republished.
                    publishServiceState(command, false) {
                        isRunning = true
                        onStateChanged?.invoke(true)
                    }
                    return
                }
                Log.e(TAG, ">>> restartInPlace: last-good restore FAILED — tearing down")
                failRestart(oldTun, null, command)
                return
            }
            // 3) Build the new TUN only once the new Xray data plane is ready.
            newTun = createTunInterface(command, tunBuilder, null)
            if (newTun == null) {
                Log.e(TAG, ">>> restartInPlace: new TUN establish FAILED — tearing down")
                failRestart(oldTun, null, command)
                return
            }
            // The old tun2socks is stopped only after the new TUN exists; createTunInterface has
            // already made newTun the primary, so tunFd returns it from here on.
            stopTun2Socks()
            checkpoint(command)
            if (!startTun2Socks(newTun.fd, command)) {
                Log.e(TAG, ">>> restartInPlace: new tun2socks FAILED — tearing down")
                // Passing newTun makes it the tracked tunFd, so the old and new descriptors both
                // remain in ownedTunFds for cleanup.
                failRestart(oldTun, newTun, command)
                return
            }
            // newTun is already the primary and startTun2Socks marked it attached, so this
            // assignment leaves secondary in place.
            tunFd = newTun
            closeTun(oldTun)
            val commitConfig = prepareAppliedConfig(newConfig)
            val probe = prepareProbeConfig(newConfig)
            // 4) Restart the probe loop.
            probeRunner?.stop()
            val runner = newNativeProbeRunner()
            runner.start()
            probeRunner = runner
            updateNotification("Подключено")
            publishServiceState(command, true, ServiceStepSupplier(this, newConfig, probe, command, commitConfig, 0))
            finishProbeMetadataTransfer(probe)
            Log.i(TAG, ">>> restartInPlace: SUCCESS (no leak window)")
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            Log.e(TAG, ">>> restartInPlace EXCEPTION: ${e.message}", e)
            failRestart(oldTun, newTun, command)
        }
    }

    /**
     * Restarts Xray with lastGoodConfig, up to two attempts with a 500 ms pause after each
     * failure, the last included. Returns false at once when there is no last good config. On
     * success DNS is reinitialised and a fresh probe binding is published; the TUN and tun2socks
     * are not touched.
     */
    private fun restoreLastGoodXray(command: NativeVpnOperation): Boolean {
        checkpoint(command)
        // Retry the last-known-good config (two attempts). If that also fails,
        // the caller tears the service down.
        val cfg = lastGoodConfig ?: return false
        try { LibXray.stop() } catch (e: Exception) {}
        // any stops at the first attempt that returns true, so success on attempt 1 skips attempt
        // 2.
        return (1..2).any { attempt ->
            checkpoint(command)
            Log.i(TAG, ">>> restoreLastGoodXray: attempt $attempt/2")
            val ok = runXray(cfg)
            checkpoint(command)
            if (ok) {
                dialerController?.let(::initXrayDns)
                checkpoint(command)
                val probe = prepareProbeConfig(cfg)
                publishServiceState(command, false, SupplierTask(this, 1, probe))
                finishProbeMetadataTransfer(probe)
            } else Thread.sleep(500)
            ok
        }
    }

    fun retireNativeService(reason: NativeVpnStopReason) {
        // Every caller goes through the serviceOwner monitor, so retirement never interleaves with
        // command admission.
        synchronized(serviceOwner) { retireNativeServiceLocked(reason) }
    }

    /**
     * Retires this instance once; later calls return immediately. It closes the lifecycle, cancels
     * queued commands for this service, gives up ownership if it still holds it, registers with
     * the retirement registry so resources are released on the executor, and re-defers the
     * commands it kept.
     */
    private fun retireNativeServiceLocked(reason: NativeVpnStopReason) {
        if (retired) return
        retired = true
        // Only on CommandFailed are accepted but unrun requests carried over. Those still live and
        // owned by this instance are detached (claimedBy = null) and re-deferred below. Any other
        // reason drops them.
        val deferredRequests = if (reason == NativeVpnStopReason.CommandFailed) {
            synchronized(acceptedCommands) {
                acceptedCommands.commands.values
                    .filterNot { it.done }
                    .map { it.request }
                    .let { requests ->
                        acceptedCommands.commands.clear()
                        requests.filter { request ->
                            val deferred = request.operation.command ?: return@filter false
                            synchronized(deferred.queue) {
                                if (deferred.claimedBy === acceptedCommands.service &&
                                    deferred.queue.isLive(
                                        deferred,
                                    )
                                ) {
                                    deferred.claimedBy = null
                                    true
                                } else false
                            }
                        }
                    }
            }
        } else {
            synchronized(acceptedCommands) { acceptedCommands.commands.clear() }
            emptyList()
        }
        // Close the lifecycle so later checkpoints of this service fail.
        synchronized(lifecycle) {
            lifecycle.open = false
            lifecycle.closed = true
            lifecycle.generation++
        }
        commands.cancelForService(this)
        synchronized(serviceOwner) {
            if (serviceOwner.service === this) {
                // reason.disablesRestore() decides whether the persisted enabled flag is cleared;
                // only the current owner changes the shared flag and callback.
                if (reason.disablesRestore()) ConfigStore.disableVpn(this)
                isRunning = false
                isStarting = false
                onStateChanged?.invoke(false)
                serviceOwner.service = null
            }
        }
        isStarting = false
        // When register returns true cleanup is queued at once; the lambda passed to it queues the
        // same cleanup.
        if (retirement.register(this) { enqueueRetirementCleanup() }) enqueueRetirementCleanup()
        // Each re-deferred command is replayed with the intent stored at admission, which already
        // carries its command id.
        deferredRequests.forEach { request ->
            val deferred = request.operation.command
            if (deferred != null) deferCommand(deferred, request.intent)
        }
        mainHandler.post(ServiceRunnable(this, 1))
    }

    /**
     * Stops the service for a rejected start unless something is still active. A retired instance
     * always calls stopSelfResult; the owner stops only when not running, not starting and with no
     * open lifecycle token. stopSelfResult takes effect only if startId is the latest start id, so
     * a later start keeps the service alive.
     */
    private fun retireRejectedStart(startId: Int) {
        if (retired) { stopSelfResult(startId); return }
        synchronized(serviceOwner) {
            if (serviceOwner.service === this) {
                val active = isRunning || isStarting || lifecycle.currentToken() != null
                if (!active) stopSelfResult(startId)
            }
        }
        // Restore the notification text for the tunnel that is still running.
        if (isRunning) updateNotification(if (awgActive) "Резервный канал" else "Подключено")
    }

    /**
     * The probe binding is invalidated before every Xray start, retries included, and Xray is
     * marked as owned before the native call.
     */
    private fun runXray(config: String): Boolean {
        invalidateProbeConfig()
        engineOwnership.startEngine(NativeVpnEngine.Xray)
        return LibXray.runFromJSON(config)
    }

    /**
     * Connects through the AmneziaWG backup channel — no SOCKS5 proxy, no tun2socks.
     */
    private fun startAwg(confText: String, command: NativeVpnOperation) {
        checkpoint(command)
        // A start already in progress wins; this request returns without any teardown.
        if (isStarting) {
            Log.w(TAG, ">>> startAwg SKIPPED - already starting")
            return
        }
        // A rejected policy returns here and leaves any current tunnel as it was.
        val tunBuilder = prepareSplitTunnelBuilder(command) ?: return
        isStarting = true
        try {
            // Parse the wg-quick config.
            val profile = try {
                // Parse errors surface as IllegalArgumentException; other exceptions reach the
                // outer catch.
                AwgConfigParser.parse(confText)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, ">>> AWG config rejected: ${e.message}")
                updateNotification("Ошибка конфигурации")
                stopVpn(command)
                return
            }

            // Stop any Xray tunnel that might still be running.
            probeRunner?.stop()
            probeRunner = null
            // Clearing lastGoodConfig turns off watchdog recovery and in-place restore while AWG
            // carries traffic.
            lastGoodConfig = null
            stopXray()
            checkpoint(command)
            stopTun2Socks()
            // Make sure any previous AWG instance is fully torn down before TUN swap.
            stopAwg()

            Log.i(TAG, ">>> AWG: creating TUN (mtu=${profile.mtu}, addr=${profile.addresses})")
            val previousTun = tunFd
            // The previous descriptor is closed only after a new one is established; if
            // establishing fails, tunFd becomes null and the old one stays in ownedTunFds for
            // cleanup.
            tunFd = createTunInterface(command, tunBuilder, profile)?.also { newTun ->
                if (previousTun != null && previousTun !== newTun) closeTun(previousTun)
            }
            if (tunFd == null) {
                Log.e(TAG, ">>> AWG: TUN CREATION FAILED")
                stopVpn(command)
                return
            }
            checkpoint(command)

            // Hand the TUN fd to the AmneziaWG engine.
            engineOwnership.startEngine(NativeVpnEngine.Awg)
            // AWG is marked as owned before turnOnTunnel, so a partial start is still included
            // when stopAll runs.
            val tunnelUp = AwgConfigParser.turnOnTunnel(tunFd!!.fd, profile)
            checkpoint(command)
            if (!tunnelUp) {
                Log.e(TAG, ">>> AWG: engine refused the config")
                updateNotification("Ошибка резервного канала")
                stopVpn(command)
                return
            }

            // Protect the UDP transport sockets from our own VPN so the engine's
            // packets are not routed back into the tunnel.
            protectAwgSockets()

            // Editor changes persist only once apply or commit is called, which does not happen in
            // this method; the editor is handed to the publish step.
            val vpnPrefs = getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE).edit().putBoolean("vpn_enabled", false)
            updateNotification("Резервный канал")
            publishServiceState(command, true, SupplierTask(this, vpnPrefs))
            Log.i(TAG, ">>> AWG: connected via ${profile.endpointHost}")
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Throwable) {
            Log.e(TAG, ">>> startAwg CRASHED", e)
            isStarting = false
            stopVpn(command)
        }
    }

    /**
     * Writes the tun2socks YAML (TUN_MTU, fixed IPv4 and IPv6 tunnel addresses, the SOCKS port on
     * loopback, UDP enabled) and starts tun2socks on the given descriptor. If tunFd is still the
     * primary descriptor with that number afterwards, it is marked attached through secondary.
     * Returns false on failure; cancellation propagates.
     */
    private fun startTun2Socks(fd: Int, command: NativeVpnOperation): Boolean {
        checkpoint(command)
        // This file is rewritten on every start. Its mtu is TUN_MTU.
        val configFile = File(filesDir, "hev-socks5-tunnel.yaml")
        // log-level: warn keeps hev-socks5-tunnel from logging every packet
        val config = """
        tunnel:
          mtu: $TUN_MTU
          ipv4: 26.26.26.2
          ipv6: 'fd00::2'
        socks5:
          port: $SOCKS_PORT
          address: 127.0.0.1
          udp: 'udp'
        misc:
          log-level: warn
        """.trimIndent() + "\n"

        // FileOutputStream truncates the file, and use closes it before its path is passed to
        // tun2socks.
        FileOutputStream(configFile).use { it.write(config.toByteArray(Charsets.UTF_8)) }

        // Start tun2socks
        try {
            // Marked as owned before the native call, so stopAll includes it even if the start
            // fails partway.
            engineOwnership.startEngine(NativeVpnEngine.Tun2Socks)
            TProxyService.TProxyStartService(configFile.absolutePath, fd)
            checkpoint(command)
            // Matching both fd number and identity keeps a descriptor swapped in meanwhile from
            // being marked attached.
            tunFd?.takeIf { it.fd == fd }?.let { current ->
                if (tunState.primary === current) tunState.secondary = current
            }
            Log.i(TAG, "tun2socks started (fd=$fd)")
            return true
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            Log.e(TAG, "tun2socks failed: ${e.message}", e)
            return false
        }
    }

    /**
     * Full Xray start: one-time native init, controller and DNS registration, up to three Xray
     * attempts, TUN, tun2socks, a SOCKS port check, then the probe runner and state publication.
     * If AWG is active, its TUN is kept until tun2socks is up on the new TUN, and only then is AWG
     * stopped and its descriptor closed.
     */
    private fun startVpn(config: String, command: NativeVpnOperation) {
        checkpoint(command)
        Log.i(TAG, ">>> startVpn called. isStarting=$isStarting isRunning=$isRunning configLen=${config.length}")
        if (isStarting) {
            Log.w(TAG, ">>> startVpn SKIPPED — already starting")
            return
        }
        val tunBuilder = prepareSplitTunnelBuilder(command) ?: return
        isStarting = true

        // If Xray is already running without the AWG fallback, restart it in place:
        // the new TUN is established before the old one is closed.
        if (isRunning && !awgActive) {
            Log.i(TAG, ">>> Already running — in-place restart (establish-before-close)")
            // isStarting is cleared before delegating because restartInPlace never reads or sets
            // it.
            isStarting = false
            restartInPlace(config, command, tunBuilder, false)
            return
        }

        // Keep the AWG TUN (if any) so it can be closed once Xray has taken over.
        val awgHandover = if (awgActive) tunFd else null

        try {
            // Foreground is started in onStartCommand; native init runs only once.
            checkpoint(command)
            // completed is set only after finish returns, so a throwing finish is tried again on
            // the next start.
            if (!startAdmission.completed) {
                startAdmission.finish()
                startAdmission.completed = true
            }
            checkpoint(command)

            // 1. Register socket protector via LibXray controller (gomobile binding)
            Log.i(TAG, ">>> Registering socket protector...")
            val controller: DialerController = TaskHost(0, this)
            dialerController = controller

            // 2. Register controller with XRay Go runtime
            engineOwnership.startEngine(NativeVpnEngine.Xray)
            LibXray.registerController(controller)
            Log.i(TAG, ">>> Socket protector registered")

            Log.i(TAG, ">>> Calling initDns...")
            initXrayDns(controller)
            Log.i(TAG, ">>> initDns done")

            Log.i(TAG, ">>> Config received (${config.length} bytes)")
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            startVpnFailed(e, command)
            return
        }

        // Log config structure for debugging
        try {
            // Parsing here only feeds the log; a malformed config is logged as a warning and the
            // start still goes on to runXray.
            val parsed = JSONObject(config)
            val inbounds = parsed.optJSONArray("inbounds")?.length() ?: 0
            val outbounds = parsed.optJSONArray("outbounds")?.length() ?: 0
            val rules = parsed.optJSONObject("routing")?.optJSONArray("rules")?.length() ?: 0
            Log.i(TAG, ">>> Config structure: inbounds=$inbounds outbounds=$outbounds rules=$rules")

            // Log inbound details
            parsed.optJSONArray("inbounds")?.let { arr ->
                for (idx in 0 until arr.length()) {
                    val ib = arr.getJSONObject(idx)
                    Log.i(TAG, ">>> Inbound[$idx]: protocol=${ib.optString("protocol")} port=${ib.optInt("port")} listen=${ib.optString("listen")}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, ">>> Config parse for logging failed: ${e.message}")
        }

        // 3. Start XRay — up to 3 attempts; the first retry refreshes geo assets,
        // later retries wait 1 sec.
        var xrayOk = false
        var refreshedGeo = false
        var attempt = 1
        try {
            // attempt runs 1, 2 and 3; refresh, wait and stop between failures follow the same
            // pattern as restartInPlace.
            while (attempt < 4) {
                checkpoint(command)
                Log.i(TAG, ">>> Calling LibXray.runFromJSON attempt $attempt/3 (${config.length} bytes)...")
                val startMs = System.currentTimeMillis()
                xrayOk = runXray(config)
                checkpoint(command)
                val elapsed = System.currentTimeMillis() - startMs
                Log.i(TAG, ">>> LibXray.runFromJSON attempt $attempt returned $xrayOk in ${elapsed}ms")
                if (xrayOk) break
                if (attempt < 3) {
                    if (!refreshedGeo) {
                        Log.w(TAG, ">>> Xray attempt $attempt failed, refreshing geo assets and retrying...")
                        LibXray.refreshGeoAssets(applicationContext)
                        refreshedGeo = true
                    } else {
                        Log.w(TAG, ">>> Xray attempt $attempt failed, retrying in 1s...")
                        Thread.sleep(1000)
                    }
                    try { LibXray.stop() } catch (e: Exception) { }
                }
                attempt++
            }
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            startVpnFailed(e, command)
            return
        }

        if (!xrayOk) {
            Log.e(TAG, ">>> XRAY FAILED TO START after 3 attempts")
            updateNotification("Ошибка Xray")
            // stopVpn retires the service with CommandFailed, which carries over accepted
            // operations that have not run yet.
            stopVpn(command)
            return
        }

        // 4. Create TUN interface
        try {
            // Check XRay is actually running
            Log.i(TAG, ">>> Xray isRunning check: ${LibXray.isRunning}")

            Log.i(TAG, ">>> Creating TUN interface...")
            // On a null descriptor tunFd becomes null while Xray keeps running until retirement
            // cleanup stops it.
            tunFd = createTunInterface(command, tunBuilder, null)
            if (tunFd == null) {
                Log.e(TAG, ">>> TUN CREATION FAILED — establish() returned null")
                stopVpn(command)
                return
            }
            Log.i(TAG, ">>> TUN created OK, fd=${tunFd!!.fd}")

            Log.i(TAG, ">>> Starting tun2socks (fd=${tunFd!!.fd})...")
            if (!startTun2Socks(tunFd!!.fd, command)) {
                Log.e(TAG, ">>> TUN2SOCKS FAILED TO START")
                updateNotification("Ошибка tun2socks")
                stopVpn(command)
                return
            }
            Log.i(TAG, ">>> tun2socks started OK")

            // Xray took over the TUN — release the AWG backup channel.
            if (awgHandover != null) {
                stopAwg()
                awgActive = false
                closeTun(awgHandover)
                Log.i(TAG, ">>> AWG backup channel retired (Xray took over)")
            }
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            startVpnFailed(e, command)
            return
        }

        // 5. Verify SOCKS5 port is listening
        Log.i(TAG, ">>> Verifying SOCKS5 on 127.0.0.1:$SOCKS_PORT...")
        try {
            val sock = Socket()
            // 2000 ms connect timeout; a failure is only logged, since Xray and tun2socks are
            // already running at this point.
            sock.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 2000)
            sock.close()
            Log.i(TAG, ">>> SOCKS5 verification: LISTENING ✓")
        } catch (e: Exception) {
            Log.w(TAG, ">>> SOCKS5 verification: NOT LISTENING — ${e.javaClass.simpleName}: ${e.message}")
        }

        // 6. Start native health probe
        try {
            val commitConfig = prepareAppliedConfig(config)
            val probe = prepareProbeConfig(config)
            // The wake lock is taken before publishing; if publishing throws, startVpnFailed
            // retires and cleanup releases it.
            acquireWakeLock()
            val runner = newNativeProbeRunner()
            runner.start()
            probeRunner = runner
            updateNotification("Подключено")
            publishServiceState(command, true, ServiceStepSupplier(this, config, probe, command, commitConfig, 1))
            finishProbeMetadataTransfer(probe)
            Log.i(TAG, ">>> VPN STARTED SUCCESSFULLY")
        } catch (cancelled: NativeVpnOperationCancelled) {
            throw cancelled
        } catch (e: Exception) {
            startVpnFailed(e, command)
            return
        }
    }

    /**
     * Shows the exception message in the notification, clears isStarting and retires with
     * CommandFailed.
     */
    private fun startVpnFailed(error: Exception, command: NativeVpnOperation) {
        Log.e(TAG, ">>> startVpn EXCEPTION: ${error.javaClass.simpleName}: ${error.message}", error)
        updateNotification("Ошибка: ${error.message}")
        isStarting = false
        stopVpn(command)
    }

    private fun stopAwg() {
        // Unlike stopXray and stopTun2Socks, exceptions from stopping AWG are not caught here.
        engineOwnership.stopEngine(NativeVpnEngine.Awg, ::stopAwgNative)
    }

    fun stopAwgNative() {
        // error throws IllegalStateException, which reaches whichever caller passed this function
        // to the engine registry.
        if (!AwgConfigParser.turnOffTunnel()) error("AmneziaWG teardown incomplete")
    }

    private fun stopTun2Socks() {
        try {
            engineOwnership.stopEngine(NativeVpnEngine.Tun2Socks, TProxyService::TProxyStopService)
        } catch (e: Exception) {}
    }

    private fun stopVpn(command: NativeVpnOperation) {
        // The operation appears only in the log line; retirement closes the lifecycle for every
        // operation of this instance, not just this one.
        Log.w(TAG, ">>> command ${command.token} failed; retiring before TUN cleanup")
        retireNativeService(NativeVpnStopReason.CommandFailed)
    }

    private fun stopXray() {
        try {
            engineOwnership.stopEngine(NativeVpnEngine.Xray, ::stopXrayNative)
        } catch (e: Exception) {} // may already be stopped
    }

    fun stopXrayNative() {
        invalidateProbeConfig()
        // stopped is true when Xray was not running or stop succeeded; resetDns is called either
        // way, and the method throws after both if either failed.
        val stopped = !LibXray.isRunning || LibXray.stop()
        val dnsReset = LibXray.resetDns()
        if (!stopped || !dnsReset) error("Xray teardown incomplete")
    }

    private fun updateNotification(text: String) {
        try {
            // Posting under NOTIFICATION_ID updates the foreground notification in place; failures
            // are ignored.
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, buildNotification(text))
        } catch (e: Exception) {}
    }

    private fun acquireWakeLock() {
        // Idempotent — only one lock per VPN session.
        if (wakeLock != null) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MeshGuard::VpnWakeLock").apply {
                // Not reference-counted, so the single release in releaseWakeLock frees the lock
                // however many acquire calls reached it.
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, ">>> WakeLock acquired")
        } catch (e: Exception) {
            Log.e(TAG, ">>> WakeLock acquire failed: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "MeshGuardVPN"

        private const val CHANNEL_ID = "meshguard_vpn"
        internal const val NOTIFICATION_ID = 1
        internal const val SOCKS_PORT = 10808
        /**
         * Used when no profile gives an MTU, and written into the tun2socks config.
         */
        private const val TUN_MTU = 1400
        /**
         * Deferred replays and the releases posted by deferCommand run on the main thread through
         * this handler.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        // Single background executor that serializes lifecycle work off the main thread.
        private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * Intent extra carrying a tracked command id; 0 means none was supplied.
         */
        const val COMMAND_ID_EXTRA = "native_command_id"
        /**
         * Process-wide command queue shared by every service instance.
         */
        @JvmField
        val commands = VpnOperationQueue()
        /**
         * Records which instance currently owns the VPN; only the owner admits commands and
         * publishes state.
         */
        @JvmField
        val serviceOwner = ServiceOwner()
        /**
         * Retiring instances that are still releasing resources, and start commands deferred until
         * they finish.
         */
        @JvmField
        val retirement = ServiceRegistry()

        /**
         * Shared running flag, set by the owner's publish steps and cleared by publishStopped and
         * retirement.
         */
        @Volatile
        @JvmField
        var isRunning = false

        // Last time Flutter pinged the native side.
        @Volatile
        var flutterHeartbeatAtMs: Long = 0L
        /**
         * Example: heartbeat at 100 000 and now at 150 000 gives 50 000, below 60 000, so alive.
         * With no heartbeat yet (0), it is alive only within the first 60 s after boot unless an
         * engine is attached.
         */
        val flutterAlive: Boolean get() = flutterAttached || (SystemClock.elapsedRealtime() - flutterHeartbeatAtMs) < 60_000L
        // True while a Flutter engine is attached.
        @Volatile
        var flutterAttached: Boolean = false
        private val nextInstanceId = AtomicLong(1L)

        /**
         * Single state listener, called with true when a tunnel is published and false on stop or
         * retirement.
         */
        @JvmField
        var onStateChanged: ((Boolean) -> Unit)? = null

        // Static forms of the service's steps, called by the Java function classes.

        @JvmStatic
        fun startAwgAction(service: MeshGuardVpnService, conf: String, operation: NativeVpnOperation): Any? =
            service.startAwg(conf, operation)

        @JvmStatic
        fun startVpnAction(service: MeshGuardVpnService, config: String, operation: NativeVpnOperation): Any? =
            service.startVpn(config, operation)

        /**
         * Does nothing while AWG carries traffic; otherwise a running session is hot swapped and a
         * stopped one gets a full start.
         */
        @JvmStatic
        fun hotSwapOrStart(service: MeshGuardVpnService, newConfig: String, operation: NativeVpnOperation): Any? = with(service) {
            if (!awgActive) {
                if (isRunning) hotSwapXray(newConfig, operation) else startVpn(newConfig, operation)
            }
        }

        @JvmStatic
        fun startVpnDirect(service: MeshGuardVpnService, restoredConfig: String, operation: NativeVpnOperation): Any? =
            service.startVpn(restoredConfig, operation)

        @JvmStatic
        fun commitProbeAction(service: MeshGuardVpnService, probe: PreparedProbeConfig): Any? = service.commitProbeConfig(probe)

        /**
         * Needs tunFd set, which startAwg ensures before publishing; the AWG TUN is marked
         * attached only if it is still the primary.
         */
        @JvmStatic
        fun finishAwgStart(service: MeshGuardVpnService, vpnPrefs: SharedPreferences.Editor): Any? = with(service) {
            val awgTun = tunFd!!
            if (tunState.primary === awgTun) tunState.secondary = awgTun
            probeMetadataTransfer = null
            awgActive = true
            isRunning = true
            isStarting = false
            onStateChanged?.invoke(true)
            vpnPrefs.apply()
        }

        @JvmStatic
        fun checkpointAction(service: MeshGuardVpnService, command: NativeVpnOperation): Any? = service.checkpoint(command)

        /**
         * Commits an in-place restart: marks running, records the config as last good, publishes
         * the binding to the probe runner and the command, saves the config and notifies.
         */
        @JvmStatic
        fun applyRestartResult(
            service: MeshGuardVpnService,
            newConfig: String,
            probe: PreparedProbeConfig,
            command: NativeVpnOperation,
            commitConfig: () -> Any?,
        ): Any? = with(service) {
            isRunning = true
            lastGoodConfig = newConfig
            commitProbeConfig(probe)
            command.command?.binding = probe.binding
            commitConfig()
            onStateChanged?.invoke(true)
        }

        /**
         * Same as applyRestartResult but also clears isStarting, which only the full start path
         * sets.
         */
        @JvmStatic
        fun applyStartResult(
            service: MeshGuardVpnService,
            config: String,
            probe: PreparedProbeConfig,
            command: NativeVpnOperation,
            commitConfig: () -> Any?,
        ): Any? = with(service) {
            isRunning = true
            isStarting = false
            lastGoodConfig = config
            commitProbeConfig(probe)
            command.command?.binding = probe.binding
            commitConfig()
            onStateChanged?.invoke(true)
        }

        /**
         * Unlike the other two commits it leaves isRunning alone, since hotSwapOrStart swaps only
         * while already running.
         */
        @JvmStatic
        fun applyHotSwapResult(
            service: MeshGuardVpnService,
            newConfig: String,
            probe: PreparedProbeConfig,
            command: NativeVpnOperation,
            commitConfig: () -> Any?,
        ): Any? = with(service) {
            lastGoodConfig = newConfig
            commitProbeConfig(probe)
            command.command?.binding = probe.binding
            commitConfig()
            onStateChanged?.invoke(true)
        }

        @JvmStatic
        fun initXrayAction(service: MeshGuardVpnService): Any? = LibXray.init(service.applicationContext)

        /**
         * The current descriptor is added to the owned set first so it is closed even if it was
         * never tracked; tunFd is cleared even if a close fails, in which case that descriptor
         * stays in ownedTunFds.
         */
        @JvmStatic
        fun closeOwnedTuns(service: MeshGuardVpnService): Any? = with(service) {
            tunFd?.let { ownedTunFds.add(it) }
            ownedTunFds.toList().forEach(::closeTun)
            tunFd = null
        }

        /**
         * Releases this instance's resources and updates its registry entry; stopped becomes true
         * only if everything was released, then replayDeferredIfIdle lets waiting commands start.
         */
        @JvmStatic
        fun runRetirementCleanup(service: MeshGuardVpnService) {
            val released = service.cleanupVpnResources()
            Log.i(TAG, ">>> retirement cleanup instance=${service.instanceId} released=$released")
            synchronized(retirement) {
                val entry = retirement.services.find { it.service === service } ?: return@synchronized
                entry.running = false
                entry.stopped = released
                retirement.replayDeferredIfIdle()
            }
        }

        @JvmStatic
        fun stopSelfAction(service: MeshGuardVpnService) = service.stopSelf()

        /**
         * Replays a deferred start only if the command is still pending; if startForegroundService
         * throws, the command is released.
         */
        @JvmStatic
        fun postDeferredStart(command: NativeVpnCommand, application: Context, retryIntent: Intent): Any? =
            mainHandler.post {
                if (command.queue.isPending(command)) {
                    try {
                        application.startForegroundService(retryIntent)
                    } catch (e: Exception) {
                        command.release()
                    }
                }
            }

        /**
         * Runs one queued recovery: a stale operation is ignored, a cancellation during the
         * restart retires the service, and nativeRecoveryQueued is cleared in every case.
         */
        @JvmStatic
        fun runNativeRecovery(
            service: MeshGuardVpnService,
            command: NativeVpnOperation,
            configSnapshot: String?,
            watchdog: NativeProbeWatchdogContext,
        ) = with(service) {
            try {
                if (!lifecycle.isCurrent(command)) return@with
                try {
                    lifecycle.requireValid(command)
                    requestNativeRecoveryInner(configSnapshot, command, watchdog)
                } catch (cancelled: NativeVpnOperationCancelled) {
                    retireNativeService(NativeVpnStopReason.CommandFailed)
                }
            } finally {
                nativeRecoveryQueued.set(false)
            }
        }

        @JvmStatic
        fun abortCommand(command: NativeVpnCommand) = command.release()

        /**
         * Returns false when the package is not installed instead of throwing.
         */
        @JvmStatic
        fun addAllowedApp(builder: Builder, pkg: String): Boolean =
            try { builder.addAllowedApplication(pkg); true } catch (e: PackageManager.NameNotFoundException) { false }

        @JvmStatic
        fun addDisallowedApp(builder: Builder, pkg: String): Boolean =
            try { builder.addDisallowedApplication(pkg); true } catch (e: PackageManager.NameNotFoundException) { false }

        // The empty completions of the commands the service submits for itself.
        @JvmStatic
        fun discardFlag(flag: Boolean): Any? = Unit

        @JvmStatic
        fun ignoreFlag(flag: Boolean): Any? = Unit
    }
}

