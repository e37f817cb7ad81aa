/*
 * Connects Flutter method-channel calls to the Android VPN stack: consent prompts, start and
 * hot-swap commands for MeshGuardVpnService, stop, split-tunnel preferences, probe authentication
 * context and app catalog queries. A start call checks the stored split-tunnel policy and asks
 * VpnService.prepare whether consent is needed. If it is, launchConsent parks the request in the
 * VpnConsentGate and onActivityResult later resumes it into doStart or doStartAwg. submitCommand
 * registers a command with a deadline in MeshGuardVpnService.commands, sends an intent to the
 * service and replies once the command completes. Consent state is guarded by the gate's monitor,
 * service state by serviceOwner and probe preferences by NativeProbeSupport.lock. Each engine or
 * activity detach drops pending consent and the commands this plugin owns.
 */
package site.callevik.meshguard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import app.dispatch.SwitchTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.amnezia.awg.GoBackend
import java.net.InetSocketAddress
import java.net.Socket

class VpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    companion object {
        private const val TAG = "VpnPlugin"
        private const val METHOD_CHANNEL = "site.callevik.meshguard/vpn"
        private const val EVENT_CHANNEL = "site.callevik.meshguard/vpn_state"
        /**
         * Default deadline for a command that has no inherited consent expiry: a command submitted
         * at monotonic 1000 ms gets 1000 + 14000 = 15000 ms.
         */
        internal const val COMMAND_ACK_GRACE_MS = 14_000L

        /**
         * These static wrappers only forward their arguments to the SharedPreferences editor, the
         * MethodChannel result or the command, so callers can invoke these operations as static
         * methods.
         */
        @JvmStatic
        fun putString(editor: SharedPreferences.Editor, key: String, value: String?): Any = editor.putString(key, value)

        @JvmStatic
        fun putInt(editor: SharedPreferences.Editor, key: String, value: Int): Any = editor.putInt(key, value)

        @JvmStatic
        fun putLong(editor: SharedPreferences.Editor, key: String, value: Long): Any = editor.putLong(key, value)

        @JvmStatic
        fun replyBoolean(result: MethodChannel.Result, flag: Boolean) = result.success(flag)

        @JvmStatic
        fun replyCatalogUnavailable(result: MethodChannel.Result) =
            result.error("APP_CATALOG_UNAVAILABLE", "Cannot read application catalog", null)

        @JvmStatic
        fun replyWithList(result: MethodChannel.Result, packageNames: List<*>?) = result.success(packageNames)

        @JvmStatic
        fun replyAppList(result: MethodChannel.Result, apps: List<*>?) = result.success(apps)

        /**
         * Releases the command, which is the same step submitCommand takes when the service intent
         * cannot be sent.
         */
        @JvmStatic
        fun completeCommand(command: NativeVpnCommand) = command.release()

        // Checks whether the local proxy port accepts a connection.
        @JvmStatic
        fun probeProxyPort(plugin: VpnPlugin, result: MethodChannel.Result) {
            val reachable = try {
                Socket().apply {
                    // A refused connection, a timeout or any other exception reports the port as
                    // unreachable instead of failing the call.
                    connect(InetSocketAddress("127.0.0.1", MeshGuardVpnService.SOCKS_PORT), 2000)
                }.close()
                true
            } catch (_: Exception) { false }
            plugin.activity?.runOnUiThread(EventNotifyTask(result, reachable))
        }

        @JvmStatic
        fun onConsentDeadline(plugin: VpnPlugin, pending: PendingVpnConsent) = plugin.onConsentDeadline(pending)
    }

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set on activity attach or reattach and cleared on either kind of detach. Consent prompts,
     * command submission and the battery dialog all need it.
     */
    internal var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var appContext: Context? = null

    /**
     * Cleared when the engine detaches, together with the service's state callback.
     */
    @JvmField
    var eventSink: EventChannel.EventSink? = null
    // Cancelled or expired consent requests are answered here.
    private val consent = VpnConsentGate { result ->
        val retained = consentActivity
        consentActivity = null
        retained?.let {
            try {
                it.second.finishActivity(it.first)
            } catch (error: Exception) {
                Log.w(TAG, "Consent activity close failed: ${error.javaClass.simpleName}")
            }
        }
        Log.i(TAG, "VPN consent cancelled; ownedActivity=${retained != null}")
        result.error("PERMISSION_CANCELLED", "VPN consent cancelled or expired", null)
    }
    /**
     * Command replies, consent deadlines and probe results are all delivered through this
     * main-looper handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    // Incremented on every engine attach and detach so replies meant for an
    // earlier engine are not accepted.
    private var attachmentGeneration = 0L
    /**
     * Request code and host activity of the consent screen this plugin opened. It is cleared when
     * a result for that code arrives or when cancellation closes it.
     */
    private var consentActivity: Pair<Int, Activity>? = null

    /**
     * Holds only the callback from a successful registration. unregisterVpnNetworkCallback needs
     * it to remove the callback again.
     */
    private var vpnNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Each registration stores a fresh token here and passes the same object to its
     * NetworkStateCallback. The holder is nulled on unregistration or on a failed registration.
     */
    val vpnNetworkToken = ObjectHolder()

    /** Hot-swap: tell running VPN service to restart Xray with a new config. */
    private fun doHotSwap(configJson: String, result: MethodChannel.Result) {
        // HOTSWAP is the only action that submitCommand sends with startService instead of
        // startForegroundService.
        submitCommand("HOTSWAP", "config", configJson, result)
    }

    /**
     * A null expiresAtMs means submitCommand uses now + COMMAND_ACK_GRACE_MS. After consent, the
     * consent deadline is passed through instead.
     */
    private fun doStart(configJson: String, result: MethodChannel.Result, expiresAtMs: Long? = null) {
        submitCommand("START", "config", configJson, result, expiresAtMs)
    }

    private fun doStartAwg(confText: String, result: MethodChannel.Result, expiresAtMs: Long? = null) {
        submitCommand("START_AWG", "conf", confText, result, expiresAtMs)
    }

    /**
     * Lists launcher activities and drops several kinds of entry: the app's own package, packages
     * that do not request INTERNET, and entries whose package or application info cannot be read.
     * onMethodCall runs this on a background thread. Without a context the result is an empty
     * list.
     */
    private fun getInstalledApps(): List<Map<String, Any?>> {
        val ctx = appContext ?: return emptyList()
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(intent, 0)
            .mapNotNull { queryInfo ->
                val activityInfo = queryInfo.activityInfo ?: return@mapNotNull null
                val pkgName = activityInfo.packageName ?: return@mapNotNull null
                val pkgInfo = try {
                    pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
                } catch (e: Exception) {
                    null
                } ?: return@mapNotNull null
                val info = pkgInfo.applicationInfo ?: return@mapNotNull null
                if (pkgName == ctx.packageName) return@mapNotNull null
                val hasInternet = pkgInfo.requestedPermissions?.contains(
                    "android.permission.INTERNET") == true
                if (!hasInternet) return@mapNotNull null
                // An icon failure only sets "icon" to null; the app entry is still returned.
                val icon = try {
                    val drawable = info.loadIcon(pm)
                    val bmp = if (drawable is android.graphics.drawable.BitmapDrawable) {
                        drawable.bitmap
                    } else {
                        // Drawables that are not bitmaps are rendered into a 48x48 ARGB canvas.
                        val b = android.graphics.Bitmap.createBitmap(48, 48,
                            android.graphics.Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(b)
                        drawable.setBounds(0, 0, 48, 48)
                        drawable.draw(canvas)
                        b
                    }
                    // A bitmap larger than 48 px in either dimension is scaled to exactly 48x48,
                    // so a 96x64 icon loses its aspect ratio. Smaller bitmaps are kept as they
                    // are.
                    val scaled = if (bmp.width > 48 || bmp.height > 48)
                        android.graphics.Bitmap.createScaledBitmap(bmp, 48, 48, true) else bmp
                    val baos = java.io.ByteArrayOutputStream()
                    // PNG is lossless, so Android ignores the quality value 80 here.
                    scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, baos)
                    baos.toByteArray()
                } catch (e: Exception) { null }
                mapOf(
                    "packageName" to pkgName,
                    "appName" to info.loadLabel(pm).toString(),
                    "isSystem" to ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0),
                    "icon" to icon
                )
            }
            .sortedWith(AppNameComparator())
    }

    /**
     * Opens the system VPN consent screen and parks the request. A UserDecision action waits
     * without a deadline; a start action gets a deadline after which the gate cancels it.
     */
    private fun launchConsent(
        host: Activity,
        intent: Intent,
        action: VpnAction,
        result: MethodChannel.Result
    ) {
        // The consent screen is only launched from a focused window; otherwise the call fails at
        // once with PERMISSION_REQUIRED.
        if (!host.hasWindowFocus()) {
            result.error("PERMISSION_REQUIRED", "VPN consent requires a visible activity", null)
            return
        }
        val pending = synchronized(consent) {
            // Any earlier pending consent is completed first, so at most one consent is pending in
            // the gate.
            consent.completeConsent(null)
            val code = consent.allocateCode() ?: run {
                consent.replyCancelled(result)
                // This return leaves launchConsent from inside the inline synchronized block,
                // which releases the lock. The caller has already received the cancelled reply.
                return
            }
            // The code is registered before pendingConsent is set, both under the same lock. This
            // lets onActivityResult recognise the code even after the pending entry has been
            // cleared.
            consent.requests.add(code)
            // A plain permission request waits for the user without limit; a start request
            // inherits a deadline of the gate's clock plus its grace so the follow-up command is
            // bounded.
            val expiresAtMs = if (action == VpnAction.UserDecision) {
                null
            } else {
                consent.clock() + consent.graceMs
            }
            PendingVpnConsent(code, action, result, expiresAtMs).also { consent.pendingConsent = it }
        }
        try {
            // The host is recorded before launch so the cancellation handler can finish the exact
            // activity that was opened.
            consentActivity = Pair(pending.requestCode, host)
            Log.i(TAG, "VPN consent launched; requestCode=${pending.requestCode} mode=${if (pending.expiresAtMs == null) "user-decision" else "bounded-command"}")
            host.startActivityForResult(intent, pending.requestCode)
            // The deadline timer is armed only after the consent activity was started.
            pending.expiresAtMs?.let { expiry ->
                val remaining = (expiry - System.nanoTime() / 1_000_000L).coerceAtLeast(0L)
                // postDelayed returns false when the looper is quitting. In that case the consent
                // is completed right away instead of staying pending with no timer.
                if (!mainHandler.postDelayed(SwitchTask(this, 5, pending), remaining)) {
                    consent.completeConsent(pending.requestCode)
                }
            }
        } catch (e: Exception) {
            // If the launch fails, whatever consent is pending is dropped through the gate instead
            // of staying registered.
            consent.completeConsent(null)
            Log.e(TAG, "VPN consent could not be opened: ${e.javaClass.simpleName}")
        }
    }

    private fun onConsentDeadline(pending: PendingVpnConsent) {
        // Only this request code is completed, so a newer consent with a different code is left
        // alone. The log records whether anything was still pending.
        val cancelled = consent.completeConsent(pending.requestCode)
        Log.i(TAG, "VPN consent deadline; requestCode=${pending.requestCode} cancelled=$cancelled")
    }

    /** Open the system VPN settings page. */
    private fun openVpnSettings(): Boolean {
        // The activity is preferred. When only the application context is available, Android
        // requires FLAG_ACTIVITY_NEW_TASK to start an activity.
        val ctx = activity ?: appContext ?: return false
        return try {
            Intent(Settings.ACTION_VPN_SETTINGS).also { intent ->
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.run(ctx::startActivity)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Register NetworkCallback for VPN network transport — fires when VPN network state changes.
     */
    private fun registerVpnNetworkCallback() {
        val ctx = appContext ?: return
        // Without a context or a ConnectivityManager, no callback is registered and the token is
        // left unchanged.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Unregister existing before re-registering to avoid duplicate callbacks
        unregisterVpnNetworkCallback()
        // NetworkRequest.Builder includes NOT_VPN by default, and that would exclude VPN networks.
        // It is removed so the request matches TRANSPORT_VPN networks.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val token = Any()
        vpnNetworkToken.value = token
        val callback = NetworkStateCallback(this, token)
        try {
            cm.registerNetworkCallback(request, callback)
            vpnNetworkCallback = callback
            Log.i(TAG, ">>> VPN NetworkCallback registered")
        } catch (e: Exception) {
            // On failure the token is cleared and the callback is not stored, so a later
            // unregister has nothing to remove.
            vpnNetworkToken.value = null
            Log.e(TAG, ">>> Failed to register VPN NetworkCallback: ${e.message}")
        }
    }

    /** Request VPN permission dialog. */
    private fun requestVpnPermission(result: MethodChannel.Result) {
        // A new request supersedes any pending consent. A null intent from prepare means
        // permission is already granted, and the reply is true with no dialog.
        consent.completeConsent(null)
        val host = activity ?: run {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        val intent = VpnService.prepare(host)
        if (intent != null) launchConsent(host, intent, VpnAction.UserDecision, result)
        else result.success(true)
    }

    /** Validates the split-tunnel policy for [mode] and [apps], then persists both. */
    private fun saveSplitTunnelConfig(mode: String, apps: Set<String>): Boolean {
        return try {
            val ctx = appContext ?: return false
            // The built policy is discarded; the call acts only as validation. If it throws, the
            // method returns false and nothing is written.
            VpnHelper.buildPolicy(ctx, mode, apps)
            val prefs = ctx.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
            // apply() writes asynchronously. A read on this process right after sees the new
            // values in memory.
            prefs.edit()
                .putString("split_mode", mode)
                .putStringSet("split_apps", apps)
                .apply()
            true
        } catch (_: Exception) { false }
    }

    /** Validate the complete stored Android split-tunnel configuration. */
    private fun splitTunnelConfigurationValid(): Boolean = try {
        // A missing context counts as invalid, and so does an exception from loadPolicy.
        appContext?.let { VpnHelper.loadPolicy(it); true } ?: false
    } catch (_: Exception) { false }

    /** Replies with INVALID_SPLIT_TUNNEL and returns false when the stored configuration is invalid. */
    private fun requireSplitTunnelConfiguration(result: MethodChannel.Result): Boolean =
        splitTunnelConfigurationValid().also { valid ->
            if (!valid) result.error("INVALID_SPLIT_TUNNEL", "Select an installed application", null)
        }

    private fun awgStatus(result: MethodChannel.Result) {
        // A non-negative tunnelHandle is read as a live tunnel; the same test gates the handshake
        // query.
        val alive = AwgConfigParser.tunnelHandle >= 0
        // Reads last_handshake_time_sec from the backend's config text and returns seconds since
        // then. Example: wall clock 1000 s and handshake 940 gives 60. A missing, unparsable or
        // zero value gives null.
        val handshakeAgo: Long? = if (AwgConfigParser.tunnelHandle >= 0) {
            try {
                GoBackend.awgGetConfig(AwgConfigParser.tunnelHandle)
                    ?.lines()
                    ?.firstOrNull { it.startsWith("last_handshake_time_sec=") }
                    ?.substringAfter('=')
                    ?.toLongOrNull()
                    ?.takeIf { it > 0 }
                    ?.let { System.currentTimeMillis() / 1000 - it }
            } catch (t: Throwable) {
                android.util.Log.e("MeshGuard/AWG", ">>> awgGetConfig threw: ${t.message}"); null
            }
        } else null
        // A version lookup failure is reported as text inside the success map, not as a channel
        // error.
        val version = try { GoBackend.awgVersion() } catch (t: Throwable) { "unavailable: ${t.message}" }
        result.success(mapOf(
            "up" to alive,
            "secondsSinceHandshake" to handshakeAgo,
            "version" to version,
        ))
    }

    private fun startVpn(configJson: String, result: MethodChannel.Result) {
        // The split-tunnel check runs before any consent dialog, so an invalid policy fails
        // without prompting the user. submitCommand repeats the check later.
        if (!requireSplitTunnelConfiguration(result)) return
        // Drop any prior pending consent — the new intent supersedes it.
        consent.completeConsent(null)
        val host = activity ?: run {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        val intent = VpnService.prepare(host)
        if (intent != null) launchConsent(host, intent, XrayConfig(configJson), result)
        else doStart(configJson, result)
    }

    /** Start AmneziaWG with the given conf text. */
    private fun startAwg(confText: String, result: MethodChannel.Result) {
        // Same order as startVpn: policy check, drop old consent, then consent or direct start
        // with the AWG action.
        if (!requireSplitTunnelConfiguration(result)) return
        consent.completeConsent(null)
        val host = activity ?: run {
            result.error("NO_ACTIVITY", "Activity not available", null)
            return
        }
        val intent = VpnService.prepare(host)
        if (intent != null) launchConsent(host, intent, AwgConfig(confText), result)
        else doStartAwg(confText, result)
    }

    private fun stopVpn() {
        // Pending consent, commands owned by this plugin and the network callback are released
        // before the context check, so they are released even when no context is available.
        consent.completeConsent(null)
        MeshGuardVpnService.commands.cancelOwnedBy(this)
        unregisterVpnNetworkCallback()
        val ctx = activity ?: appContext ?: return
        // Under the service lock, every command is cancelled (not only this plugin's), the
        // retirement set is closed, the stored VPN state is disabled and any running service is
        // retired with ExplicitStop.
        synchronized(MeshGuardVpnService.serviceOwner) {
            MeshGuardVpnService.commands.cancelAll()
            MeshGuardVpnService.retirement.closeAll()
            ConfigStore.disableVpn(ctx)
            MeshGuardVpnService.serviceOwner.service?.retireNativeService(
                NativeVpnStopReason.ExplicitStop
            )
        }
    }

    /**
     * Registers a command with the service's command table, arms its deadline and sends the
     * intent. The completion callback builds the reply on the main thread and registers the VPN
     * network callback after a successful start.
     */
    private fun submitCommand(
        action: String,
        extraKey: String,
        extraValue: String,
        result: MethodChannel.Result,
        expiresAtMs: Long? = null
    ) {
        if (!requireSplitTunnelConfiguration(result)) return
        // Without an activity the reply is false and no command is created.
        val ctx = activity ?: run { result.success(false); return }
        // Deadlines use monotonic milliseconds from System.nanoTime, so wall-clock changes do not
        // move them.
        val now = System.nanoTime() / 1_000_000L
        var submittedCommand: NativeVpnCommand? = null
        val command = synchronized(MeshGuardVpnService.serviceOwner) {
            MeshGuardVpnService.commands.submit(
                this,
                expiresAtMs ?: (now + COMMAND_ACK_GRACE_MS)
            ) { succeeded ->
                mainHandler.post {
                    if (succeeded && MeshGuardVpnService.isRunning && activity != null) {
                        registerVpnNetworkCallback()
                    }
                    // The reply has three shapes: a split-tunnel rejection becomes
                    // INVALID_SPLIT_TUNNEL, a successful non-AWG command a map with its epoch,
                    // fingerprint and auth epoch from the binding, and everything else a plain
                    // boolean.
                    if (
                        !succeeded &&
                        submittedCommand?.failure ==
                            NativeVpnCommandFailure.SplitTunnelRejected
                    ) {
                        result.error(
                            "INVALID_SPLIT_TUNNEL",
                            "Split configuration rejected before engine mutation",
                            null
                        )
                    } else if (succeeded && action != "START_AWG") {
                        val binding = submittedCommand?.binding
                        result.success(mapOf(
                            "applied" to true,
                            "config_epoch" to binding?.epoch,
                            "config_fingerprint" to binding?.fingerprint,
                            "native_auth_epoch" to binding?.authEpoch,
                        ))
                    } else result.success(succeeded)
                }
            }
        } ?: return
        submittedCommand = command
        // The deadline task is posted for the command's deadline minus now, clamped at zero. A
        // command whose deadline has already passed is handled on the next main-loop turn.
        mainHandler.postDelayed(
            ServiceTask(command, 1),
            (command.deadlineMillis - now).coerceAtLeast(0)
        )
        try {
            Intent(ctx, MeshGuardVpnService::class.java).also { intent ->
                intent.action = action
                intent.putExtra(extraKey, extraValue)
                intent.putExtra("native_command_id", command.id)
                // HOTSWAP targets an already running service and uses startService; START and
                // START_AWG use startForegroundService.
                if (action == "HOTSWAP") ctx.startService(intent)
                else ctx.startForegroundService(intent)
            }
        } catch (e: Exception) {
            // If the intent cannot be sent, the command is released.
            command.release()
            Log.e(TAG, ">>> $action could not be sent: ${e.javaClass.simpleName}", e)
        }
    }

    private fun unregisterVpnNetworkCallback() {
        // Invalidate before unregistering so already queued callbacks are ignored.
        vpnNetworkToken.value = null
        val ctx = appContext ?: return
        // If no callback was registered, the token is still cleared before returning.
        val cb = vpnNetworkCallback ?: return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            cm.unregisterNetworkCallback(cb)
            Log.i(TAG, ">>> VPN NetworkCallback unregistered")
        } catch (_: Exception) {}
        // The stored reference is dropped even when unregistering threw.
        vpnNetworkCallback = null
    }

    private fun getAlwaysOnStatus(): Map<String, Any?> {
        val ctx = appContext ?: return mapOf("readable" to false)
        return try {
            val resolver = ctx.contentResolver
            // Reads the system always-on VPN settings. A null or empty provider means no app is
            // set, and lockdown counts only when the value is exactly 1.
            val provider = Settings.Secure.getString(resolver, "always_on_vpn_app")
            val lockdown = try {
                Settings.Secure.getInt(resolver, "always_on_vpn_lockdown", 0)
            } catch (_: Exception) {
                0
            }
            mapOf(
                "readable" to true,
                "isUs" to (provider == ctx.packageName),
                "anyApp" to !provider.isNullOrEmpty(),
                "lockdown" to (lockdown == 1)
            )
        } catch (_: Exception) {
            mapOf("readable" to false)
        }
    }

    // ActivityAware

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        // Registering here routes the consent activity's result to onActivityResult.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config-change detach releases consent and owned commands just like a full detach.
        // Without an activity, a parked request could not receive its result.
        consent.completeConsent(null)
        MeshGuardVpnService.commands.cancelOwnedBy(this)
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        consent.completeConsent(null)
        MeshGuardVpnService.commands.cancelOwnedBy(this)
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    // ActivityResultListener — VPN consent denial must resolve the original request.

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A code the gate does not know returns false, so other result listeners may handle it.
        val matchesPendingConsent = synchronized(consent) {
            consent.requests.contains(requestCode)
        }
        if (!matchesPendingConsent) return false
        // The consent screen has returned, so the cancellation handler must no longer try to
        // finish it.
        if (consentActivity?.first == requestCode) consentActivity = null
        // The pending entry is taken under the lock only if its code matches. An entry whose
        // deadline has passed is completed instead of being resumed.
        val pending = synchronized(consent) {
            val current = consent.pendingConsent ?: return@synchronized null
            if (current.requestCode != requestCode) return@synchronized null
            val expiry = current.expiresAtMs
            if (expiry != null && consent.clock() >= expiry) {
                consent.completeConsent(requestCode)
                return@synchronized null
            }
            consent.pendingConsent = null
            current
        } ?: return true
        if (resultCode == Activity.RESULT_OK) {
            // On approval the consent deadline is passed on, so the follow-up command shares it.
            // Example: consent launched at clock 1000 with grace G leaves the start command a
            // deadline of 1000 + G.
            when (val action = pending.action) {
                is XrayConfig -> doStart(action.config, pending.result, pending.expiresAtMs)
                is AwgConfig -> doStartAwg(action.config, pending.result, pending.expiresAtMs)
                VpnAction.UserDecision -> pending.result.success(true)
            }
        } else {
            // Any result other than RESULT_OK, including back navigation, is reported as
            // PERMISSION_DENIED.
            pending.result.error("PERMISSION_DENIED", "VPN permission denied", null)
        }
        return true
    }

    // FlutterPlugin

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Probe replies compare against this counter, so replies that arrive after an attach or
        // detach are rejected.
        attachmentGeneration++
        appContext = binding.applicationContext
        // Marks Flutter as present and stamps the heartbeat from the elapsed-realtime clock.
        MeshGuardVpnService.flutterAttached = true
        MeshGuardVpnService.flutterHeartbeatAtMs = SystemClock.elapsedRealtime()
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel.setStreamHandler(VpnEventStreamHandler(this))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The generation is bumped first, so probe replies already in flight fail their generation
        // check.
        attachmentGeneration++
        consent.completeConsent(null)
        MeshGuardVpnService.commands.cancelOwnedBy(this)
        unregisterVpnNetworkCallback()
        eventSink = null
        MeshGuardVpnService.onStateChanged = null
        MeshGuardVpnService.flutterAttached = false
        MeshGuardVpnService.flutterHeartbeatAtMs = 0L
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    // MethodChannel.MethodCallHandler

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch answers its result exactly once, either directly, via the main handler or
        // from a background thread.
        when (call.method) {
            "start" -> {
                val config = call.argument<String>("config") ?: run {
                    result.error("NO_CONFIG", "Config is required", null); return
                }
                startVpn(config, result)
            }
            "stop" -> { stopVpn(); result.success(true) }
            "getState" -> result.success(if (MeshGuardVpnService.isRunning) "running" else "stopped")
            "getStats" -> result.success(mapOf("uplink" to 0L, "downlink" to 0L, "raw" to ""))
            "hotswap" -> {
                val config = call.argument<String>("config") ?: run {
                    result.error("NO_CONFIG", "Config is required", null); return
                }
                doHotSwap(config, result)
            }
            "getVersion" -> result.success(LibXray.version())
            "getGeoDirPath" -> result.success(
                appContext?.filesDir?.let { LibXray.geoDir(it).absolutePath }
                    ?: ""
            )
            "flutterHeartbeat" -> {
                // Called repeatedly from Flutter to keep the attached flag and heartbeat time
                // fresh.
                MeshGuardVpnService.flutterAttached = true
                MeshGuardVpnService.flutterHeartbeatAtMs = SystemClock.elapsedRealtime()
                result.success(true)
            }
            "setProbeToken" -> {
                val token = call.argument<String>("token")
                val prefs = appContext?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                // An empty or missing token, or a missing context, replies false without writing
                // anything.
                if (!token.isNullOrEmpty() && prefs != null) {
                    synchronized(NativeProbeSupport.lock) {
                        prefs.edit { NativeProbeSupport.writeProbeToken(token, DispatchFunction(0, this)) }
                    }
                    result.success(true)
                } else result.success(false)
            }
            "verifyPlatformRouteHttps" -> {
                val requireTransfer = call.argument<Any>("require_transfer")
                // require_transfer must be absent or a Boolean; any other type fails the probe at
                // once.
                if (requireTransfer != null && requireTransfer !is Boolean) {
                    result.success(false)
                    return
                }
                val emitTransfer = requireTransfer == true
                val ctx = appContext
                // The probe config is read under the service lock and is null when no service is
                // running.
                val probeConfig = synchronized(MeshGuardVpnService.serviceOwner) {
                    MeshGuardVpnService.serviceOwner.service?.probeConfigState?.current()
                }
                val callerEpoch = call.argument<String>("config_epoch")
                val callerFingerprint = call.argument<String>("config_fingerprint")
                val callerAuthEpoch = call.argument<Number>("native_auth_epoch")?.toLong()
                // Binding fields are checked only when config_epoch is supplied, and then all
                // three must match. A matching epoch with a different fingerprint replies false.
                if (
                    ctx == null || probeConfig == null ||
                    (callerEpoch != null && (
                        callerEpoch != probeConfig.epoch ||
                            callerFingerprint != probeConfig.fingerprint ||
                            callerAuthEpoch != probeConfig.authEpoch
                        ))
                ) { result.success(false); return }
                // The attachment generation and network context are captured now so the probe can
                // later be compared with them.
                val generation = attachmentGeneration
                val networkContext = ctx.platformProbeNetworkContext()
                // The probe result only counts while the VPN, binding, network and auth epoch are unchanged.
                fun current(): Boolean =
                    MeshGuardVpnService.isRunning &&
                        VpnHelper.isBindingCurrent(probeConfig) &&
                        ctx.platformProbeNetworkContext() == networkContext &&
                        ((ctx.probePreferenceSnapshot()["probe_auth_epoch"] as? Long) ?: 0L) ==
                        probeConfig.authEpoch
                VpnHelper.probeViaPlatformRouteAsync(
                    isProbeCurrent = ::current,
                    includeTransferEvidence = emitTransfer
                ) { verified ->
                    mainHandler.post {
                        val accepted = verified && attachmentGeneration == generation && current()
                        val response = if (accepted)
                            mapOf(
                                "verified" to true,
                                "config_epoch" to probeConfig.epoch,
                                "transfer_verified" to emitTransfer,
                                "config_fingerprint" to probeConfig.fingerprint,
                                "native_auth_epoch" to probeConfig.authEpoch,
                            )
                        else false
                        Log.i(TAG, "PLATFORM_ROUTE_ADMISSION verified=$verified accepted=$accepted")
                        result.success(response)
                    }
                }
            }
            "getProbeNetworkIdentity" ->
                result.success(appContext?.platformProbeNetworkContext()?.identity)
            "setProbeContext" -> {
                val configEpoch = call.argument<String>("config_epoch")
                val configFingerprint = call.argument<String>("config_fingerprint")
                val expectedAuthEpoch = call.argument<Number>("native_auth_epoch")?.toLong()
                // A ProbeConfig exists only when epoch, fingerprint and auth epoch are all
                // present; otherwise the context is rejected.
                val probeConfig = if (
                    configEpoch != null && configFingerprint != null && expectedAuthEpoch != null
                ) ProbeConfig(configEpoch, configFingerprint, expectedAuthEpoch) else null
                val deviceId = call.argument<String>("device_id")
                // A missing asn becomes 0, which the report later omits.
                val asn = call.argument<Int>("asn") ?: 0
                val isp = call.argument<String>("isp_name")
                val platformIdentity = call.argument<String>("asn_network_identity")
                val path = call.argument<String>("path_type")
                val serverName = call.argument<String>("server_name")
                val pathId = call.argument<String>("path_id")
                val bridgeName = call.argument<String>("bridge_name")
                val prefs = appContext?.getSharedPreferences(
                    "meshguard_prefs", Context.MODE_PRIVATE)
                // The context is only stored for the currently authorized probe epoch.
                val networkContext = appContext?.platformProbeNetworkContext()
                val accepted = try {
                    prefs?.let { prefs ->
                        synchronized(NativeProbeSupport.lock) {
                            // The caller's auth epoch must equal the stored one. If the stored
                            // epoch is 3 and clearProbeAuth has raised it to 4, a caller sending 3
                            // is refused.
                            val live = prefs.getLong("probe_auth_epoch", 0L)
                            probeConfig != null && probeConfig == probeConfig &&
                                probeConfig.authEpoch == live &&
                                VpnHelper.isBindingCurrent(probeConfig) && run {
                                    prefs.edit {
                                        NativeProbeSupport.reportProbe(
                                            probeConfig, deviceId, asn.takeIf {
                                                it > 0 && platformIdentity != null &&
                                                    platformIdentity == networkContext?.identity
                                            }, isp, platformIdentity, path,
                                            serverName, pathId, bridgeName,
                                            DispatchFunction(0, this), DispatchFunction(1, this), DispatchFunction(2, this),
                                        )
                                    }
                                    // The binding is checked again after writing. If it changed
                                    // meanwhile, the reply is false even though the values were
                                    // written.
                                    VpnHelper.isBindingCurrent(probeConfig)
                                }
                        }
                    } ?: false
                } catch (e: Exception) { false }
                Log.i(TAG, "Probe route context acknowledged=$accepted")
                result.success(accepted)
            }
            "clearProbeAuth" -> {
                // Removes the stored token and rejected hash and raises probe_auth_epoch by one
                // under the probe lock. Contexts and probes tied to the old epoch then fail their
                // epoch checks.
                appContext?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)?.let { prefs ->
                    synchronized(NativeProbeSupport.lock) {
                        prefs.edit {
                            remove("probe_jwt_token")
                            remove("probe_rejected_jwt_hash")
                            putLong(
                                "probe_auth_epoch",
                                prefs.getLong("probe_auth_epoch", 0L) + 1L,
                            )
                        }
                    }
                }
                Log.i(TAG, "Native probe authentication cleared")
                // The reply is true even when no context was available and nothing was cleared.
                result.success(true)
            }
            "getInstalledApps" -> {
                // Catalog work, including icon encoding, runs on a new thread; the result is
                // posted back to the main looper.
                val mainHandler = Handler(Looper.getMainLooper())
                Thread {
                    val apps = getInstalledApps()
                    mainHandler.post(VpnResultTask(result, apps, 1))
                }.start()
            }
            "getInstalledPackageNames" -> {
                val mainHandler = Handler(Looper.getMainLooper())
                Thread {
                    try {
                        val ctx = appContext
                        // This covers all installed applications, unlike getInstalledApps, which
                        // lists only launchable apps with INTERNET. A missing context passes null
                        // to the reply task.
                        val apps = ctx?.packageManager?.getInstalledApplications(0)
                            ?.toList()
                            ?.map { it.packageName }
                        val packageNames = if (ctx != null && apps != null) ArrayList(apps) else null
                        mainHandler.post(VpnResultTask(result, packageNames, 0))
                    } catch (e: Exception) {
                        mainHandler.post(ResultTask(result, 0))
                    }
                }.start()
            }
            "requestPermission" -> requestVpnPermission(result)
            "openVpnSettings" -> result.success(openVpnSettings())
            "getAlwaysOnStatus" -> result.success(getAlwaysOnStatus())
            "requestBatteryWhitelist" -> {
                // The system battery-optimization dialog needs an activity; without one the reply
                // is false.
                val ctx = activity
                if (ctx == null) { result.success(false) } else {
                    try {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:${ctx.packageName}")
                        }
                        ctx.startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "Battery whitelist request failed: ${e.message}")
                        result.success(false)
                    }
                }
            }
            "setSplitTunnelApps" -> {
                // The stored mode is kept, defaulting to "all". Duplicate package names collapse
                // in the set.
                val apps = (call.argument<List<String>>("apps") ?: emptyList()).toSet()
                val prefs = appContext?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                val mode = prefs?.getString("split_mode", "all") ?: "all"
                result.success(saveSplitTunnelConfig(mode, apps))
            }
            "setSplitTunnelMode" -> {
                // The stored app set is kept; only the mode changes, and it must still pass policy
                // validation.
                val mode = call.argument<String>("mode") ?: "all"
                val prefs = appContext?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                val apps = prefs?.getStringSet("split_apps", emptySet()) ?: emptySet()
                result.success(saveSplitTunnelConfig(mode, apps))
            }
            "setSplitTunnelConfig" -> {
                val mode = call.argument<String>("mode")
                val apps = call.argument<List<String>>("apps")
                // Both arguments are required. If either is missing the reply is false and nothing
                // is saved.
                result.success(mode != null && apps != null && saveSplitTunnelConfig(mode, apps.toSet()))
            }
            "getSplitTunnelApps" -> {
                val apps = appContext
                    ?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                    ?.getStringSet("split_apps", emptySet())
                    ?.toList() ?: emptyList()
                result.success(apps)
            }
            "getSplitTunnelMode" -> {
                val mode = appContext
                    ?.getSharedPreferences("meshguard_prefs", Context.MODE_PRIVATE)
                    ?.getString("split_mode", "all") ?: "all"
                result.success(mode)
            }
            "validateSplitTunnelConfig" -> result.success(splitTunnelConfigurationValid())
            "isBatteryOptimized" -> {
                // Replies true unless the app is confirmed to be exempt from battery optimization.
                // A missing PowerManager also gives true.
                val pm = appContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                result.success(pm?.isIgnoringBatteryOptimizations(
                    appContext?.packageName ?: "") != true)
            }
            "startAwg" -> {
                val conf = call.argument<String>("conf") ?: run {
                    result.error("NO_CONFIG", "AWG conf is required", null); return
                }
                startAwg(conf, result)
            }
            "awgStatus" -> awgStatus(result)
            "checkVpnAlive" -> {
                // Runs on a new thread, so the result is not answered from the main thread at this
                // point.
                Thread(SwitchTask(this, 4, result)).start()
            }
            else -> result.notImplemented()
        }
    }
}
