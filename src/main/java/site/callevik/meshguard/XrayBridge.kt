/*
 * Wraps calls to native libXray in a JSON request and response envelope, and starts Xray with a
 * given asset directory.
 */
package site.callevik.meshguard

import org.json.JSONObject

class XrayBridge {
    fun invokeMethod(method: String, payload: JSONObject): JSONObject {
        val request = JSONObject()
            .put("apiVersion", 3)
            .put("method", method)
            .put("payload", payload)
            .toString()
        val response = JSONObject(LibXray.invokeNative(request))
        // Only a boolean true success value passes; a missing or other value throws, and a
        // successful reply without a data object throws from getJSONObject.
        if (response.opt("success") != true) {
            throw IllegalStateException("libXray $method failed")
        }
        return response.getJSONObject("data")
    }

    fun runXrayWithAssets(json: String, assetDirectory: String) {
        // Existing env entries are kept; only the asset location key is set or overwritten, and
        // the whole config goes as one string under xrayJson.
        val root = JSONObject(json)
        val env = root.optJSONObject("env") ?: JSONObject()
        env.put("xray.location.asset", assetDirectory)
        root.put("env", env)
        invokeMethod("runXray", JSONObject().put("xrayJson", root.toString()))
    }
}
