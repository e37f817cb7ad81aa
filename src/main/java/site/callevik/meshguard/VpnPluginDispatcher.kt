package site.callevik.meshguard

/** The service's state callback for [plugin]: posts the state event to the main thread. */
class VpnPluginDispatcher(val plugin: VpnPlugin, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(running: Boolean) {
        // The service may call from any thread; the post keeps event delivery on main.
        plugin.mainHandler.post(EventNotifyTask(running, plugin))
    }
}
