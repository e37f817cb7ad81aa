package site.callevik.meshguard

import android.content.Context
import java.io.File
import java.io.IOException
import libXray.DialerController
import org.json.JSONObject

/**
 * The app's entry to the Xray core: configs go through [XrayBridge]'s JSON protocol, with the geo
 * assets in one folder under filesDir.
 */
object LibXray {
    private val geoFiles = listOf("geoip.dat", "geosite.dat")
    @Volatile private var assetDirectory: File? = null

    fun geoDir(filesDir: File): File = File(filesDir, "xray")

    fun init(context: Context) {
        val dir = geoDir(context.filesDir)
        // Set before any copy, since runFromJSON needs this folder and fails without it.
        assetDirectory = dir
        // Copies only when a geo file is missing; files already there, including downloaded ones,
        // stay until refreshGeoAssets runs.
        if (!geoFiles.all { File(dir, it).exists() }) refreshGeoAssets(context)
    }

    // Copies the geo files bundled in the APK assets over those in the geo folder.
    fun refreshGeoAssets(context: Context) {
        val dir = geoDir(context.filesDir).apply { mkdirs() }
        for (name in geoFiles) {
            try {
                context.assets.open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
            } catch (_: IOException) {
                // Not bundled: the Dart side downloads it into the same folder.
            }
        }
    }

    fun runFromJSON(config: String): Boolean = try {
        // A missing init throws here and, like any bridge error, comes back as false.
        XrayBridge().runXrayWithAssets(config, (assetDirectory ?: error("LibXray.init not called")).absolutePath)
        true
    } catch (e: Exception) {
        false
    }

    fun stop(): Boolean = call("stopXray") != null

    /**
     * A failed call gives null, so a core that cannot be asked reads as not running.
     */
    val isRunning: Boolean get() = call("getXrayState")?.optBoolean("running") == true

    /**
     * Empty when the core cannot be asked.
     */
    fun version(): String = call("xrayVersion")?.optString("version").orEmpty()

    fun registerController(controller: DialerController) = libXray.LibXray.registerDialerController(controller)

    fun initDns(controller: DialerController) = libXray.LibXray.initDns(controller)

    fun resetDns(): Boolean {
        libXray.LibXray.resetDns()
        return true
    }

    fun invokeNative(request: String): String = libXray.LibXray.invoke(request)

    private fun call(method: String): JSONObject? = try {
        XrayBridge().invokeMethod(method, JSONObject())
    } catch (e: Exception) {
        null
    }
}
