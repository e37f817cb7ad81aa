package site.callevik.meshguard

import android.util.Base64
import android.util.Log
import org.amnezia.awg.GoBackend

/**
 * Parses an AmneziaWG WireGuard-style `.conf` into a [Profile] and drives
 * `amneziawg-go` via [GoBackend].
 */
object AwgConfigParser {

    private const val LOG_TAG = "MeshGuard/AWG"

    // Internal helpers

    /** Base64 standard-alphabet key -> 64-char lowercase hex (WireGuard UAPI). */
    private fun base64KeyToHex(b64: String): String {
        val raw = Base64.decode(b64, Base64.DEFAULT)
        // Any other decoded length, such as a 16-byte value, throws IllegalArgumentException out
        // of parse.
        require(raw.size == 32) { "expected a 32-byte key, got ${raw.size} bytes" }
        // A Byte formatted with %02x prints as unsigned, so -1 becomes "ff" and 32 bytes give
        // exactly 64 characters.
        return raw.joinToString("") { "%02x".format(it) }
    }

    /** AmneziaWG obfuscation keys (lowercased config names) mapped to their UAPI names. */
    private val uapiKeyMap: Map<String, String> =
        mapOf(
            "jc" to "jc",
            "jmin" to "jmin",
            "jmax" to "jmax",
            "s1" to "s1",
            "s2" to "s2",
            "s3" to "s3",
            "s4" to "s4",
            "h1" to "h1",
            "h2" to "h2",
            "h3" to "h3",
            "h4" to "h4",
            "i1" to "i1",
            "i2" to "i2",
            "i3" to "i3",
            "i4" to "i4",
            "i5" to "i5",
            "contentpaddingaddition" to "content_padding_addition",
            "randomtrailers" to "random_trailers",
        )

    fun parse(conf: String): Profile {
        val iface = StringBuilder()
        val peer = StringBuilder()
        var addresses = listOf<String>()
        // DNS, MTU and allowed IPs keep these defaults when the config omits the key or leaves its
        // value empty; a non-numeric MTU also keeps 1280.
        var dns = listOf("1.1.1.1", "8.8.8.8")
        var mtu = 1280
        var allowedIps = listOf("0.0.0.0/0")
        var endpointHost = ""
        // Until the first section header no branch of the when matches, so key lines before it are
        // ignored.
        var section = ""
        var sawPrivateKey = false
        var sawPeerKey = false

        for (rawLine in conf.lineSequence()) {
            // Everything from the first '#' on is dropped, even inside a value.
            val line = rawLine.substringBefore('#').trim()
            if (line.isEmpty()) continue
            if (line.startsWith("[")) {
                // For example "[Peer]" becomes "peer"; keys under any section other than interface
                // or peer are ignored.
                section = line.trim('[', ']').lowercase()
                continue
            }
            val rawKey = line.substringBefore('=').trim()
            val key = rawKey.lowercase()
            // Only the first '=' splits, so base64 padding stays in the value: "PublicKey = abc="
            // gives "abc=". A line with no '=' yields an empty value and is skipped.
            val value = line.substringAfter('=', "").trim()
            if (value.isEmpty()) continue

            when (section) {
                "interface" ->
                    when (key) {
                        "privatekey" -> {
                            iface.append("private_key=").append(base64KeyToHex(value)).append('\n')
                            sawPrivateKey = true
                        }

                        "address" -> addresses = value.split(',').map(String::trim)

                        "dns" -> dns = value.split(',').map(String::trim)

                        "mtu" -> value.toIntOrNull()?.let { mtu = it }

                        "headerprotectionkey" ->
                            iface
                                .append("header_protection_key=")
                                .append(base64KeyToHex(value))
                                .append('\n')

                        else ->
                            uapiKeyMap[key]?.let { uapiName ->
                                // Obfuscation values are passed lowercased, without base64 conversion.
                                iface.append(uapiName).append('=').append(value.lowercase()).append('\n')
                            }
                    }

                "peer" ->
                    when (key) {
                        "publickey" -> {
                            peer.append("public_key=").append(base64KeyToHex(value)).append('\n')
                            sawPeerKey = true
                        }

                        "presharedkey" ->
                            peer.append("preshared_key=").append(base64KeyToHex(value)).append('\n')

                        "endpoint" -> {
                            val c = value.indexOf(':')
                            // The host is everything before the first colon, e.g. "host:51820"
                            // gives "host"; without a colon the whole value is used.
                            endpointHost = if (c == -1) value else value.substring(0, c)
                            // The host is kept separately; UAPI gets the endpoint value unchanged.
                            peer.append("endpoint=").append(value).append('\n')
                        }

                        "allowedips" -> {
                            allowedIps = value.split(',').map(String::trim)
                            for (cidr in allowedIps) {
                                peer.append("allowed_ip=").append(cidr).append('\n')
                            }
                        }

                        "persistentkeepalive" -> peer.append("persistent_keepalive_interval=").append(value).append('\n')
                    }
            }
        }

        // These checks run only after the whole text is read, so section order does not matter;
        // each failure throws IllegalArgumentException.
        require(sawPrivateKey) { "AWG config has no PrivateKey" }
        require(sawPeerKey) { "AWG config has no peer PublicKey" }
        require(addresses.isNotEmpty()) { "AWG config has no Address" }
        require(endpointHost.isNotEmpty()) { "AWG config has no Endpoint" }

        // listen_port=0 ends the interface settings, so all of them precede the peer settings in
        // the UAPI text.
        val uapi = iface.toString() + "listen_port=0\n" + peer.toString()
        return Profile(addresses, dns, mtu, allowedIps, endpointHost, uapi)
    }

    // Tunnel control

    @Volatile
    var tunnelHandle: Int = -1
        private set

    fun turnOnTunnel(
        fd: Int,
        profile: Profile,
    ): Boolean {
        // A running tunnel is stopped first; if that stop throws, no new tunnel starts and false
        // is returned.
        if (!turnOffTunnel()) return false
        try {
            val handle = GoBackend.awgTurnOn("meshguard-awg", fd, profile.uapi)
            // A negative handle means failure; tunnelHandle stays -1 from the stop above.
            if (handle < 0) {
                Log.e(LOG_TAG, ">>> awgTurnOn failed, handle=$handle")
                return false
            }
            tunnelHandle = handle
            Log.i(LOG_TAG, ">>> AWG tunnel up, handle=$handle endpoint=${profile.endpointHost}")
            return true
        } catch (t: Throwable) {
            Log.e(LOG_TAG, ">>> awgTurnOn threw: ${t.message}", t)
            return false
        }
    }

    /** Stops the tunnel, if one is running. Idempotent. */
    fun turnOffTunnel(): Boolean {
        val handle = tunnelHandle
        // A negative handle means nothing is running, so repeated calls return true without
        // touching the backend.
        if (handle < 0) return true
        try {
            GoBackend.awgTurnOff(handle)
            // The handle is cleared only after awgTurnOff returns, so after a throw it is kept and
            // a later call tries again.
            tunnelHandle = -1
            Log.i(LOG_TAG, ">>> AWG tunnel down (handle=$handle)")
            return true
        } catch (t: Throwable) {
            Log.e(LOG_TAG, ">>> awgTurnOff threw: ${t.message}", t)
            return false
        }
    }
}
