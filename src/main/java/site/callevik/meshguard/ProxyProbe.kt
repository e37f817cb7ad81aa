@file:JvmName("TlsProbe")

package site.callevik.meshguard

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/*
 * Platform admission probe through the installed loopback SOCKS5 listener.
 */
@JvmField
val platformProbeActive = AtomicBoolean(false)

val probeExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedDaemonThreadFactory(0))

val timeoutScheduler: ScheduledExecutorService =
  Executors.newSingleThreadScheduledExecutor(NamedDaemonThreadFactory(1))

/**
 * Probes the origins in order through the loopback SOCKS5 listener and returns
 * at the first usable one. Unusable = SOCKS error, transport failure, a failed
 * or downgraded TLS handshake, or an unexpected response. All origins share
 * one 5.5 s budget.
 */
fun probeThroughProxy(check: () -> Boolean, shieldOn: Boolean): Boolean {
  // The 5.5 s budget starts before the first origin, so later origins only get what earlier ones
  // left.
  val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5500L)
  // With the shield on, the helper download is checked by its body; otherwise
  // gstatic must answer 204.
  val origins = if (shieldOn) listOf(
    ProbeOrigin(
      "probe-origin.example",
      "/diag/api/download",
      77
    ),
    ProbeOrigin(
      "speed.cloudflare.com",
      "/__down?bytes=65536",
      null
    )
  ) else listOf(
    ProbeOrigin("www.gstatic.com", "/generate_204", null)
  )
  for ((index, origin) in origins.withIndex()) {
    if (!check()) break
    val remaining = deadline - System.nanoTime()
    if (remaining <= 0) break
    // Earlier attempts are partitioned so one stuck origin cannot starve the
    // fallback; the last one inherits whatever the budget still holds.
    val originDeadline = System.nanoTime() + remaining / (origins.size - index)
    // A pass is still rejected if check no longer holds by the time the origin answers.
    if (attemptOrigin(check, origin, originDeadline, shieldOn)) {
      return check()
    }
  }
  return false
}

/** SOCKS5 CONNECT to the origin:443, then TLS, then a GET whose answer is checked. */
private fun attemptOrigin(
  check: () -> Boolean,
  origin: ProbeOrigin,
  deadline: Long,
  shieldOn: Boolean
): Boolean {
  if (!check()) return false
  val socket = Socket()
  val outOfTime = AtomicBoolean(false)
  // Closes the socket once the origin deadline passes so blocked reads end.
  val watchdog = timeoutScheduler.schedule(Runnable {
    outOfTime.set(true)
    try {
      socket.close()
    } catch (ignored: Exception) {
    }
  }, (deadline - System.nanoTime()).coerceAtLeast(1L), TimeUnit.NANOSECONDS)
  // This is kept outside the use block so the finally block can close the TLS layer as well.
  var tlsToClose: SSLSocket? = null
  return try {
    socket.use {
      socket.connect(
        InetSocketAddress("127.0.0.1", 10806),
        socketTimeoutMillis(deadline, outOfTime, check)
      )
      socket.soTimeout = socketTimeoutMillis(deadline, outOfTime, check)
      val input = DataInputStream(socket.getInputStream())
      val output = DataOutputStream(socket.getOutputStream())
      // Greeting: only NO-AUTH is offered.
      output.write(byteArrayOf(0x05, 0x01, 0x00))
      output.flush()
      // The reply must be version 5 with method 0; anything else means the listener refused
      // NO-AUTH.
      if (input.readUnsignedByte() != 0x05 || input.readUnsignedByte() != 0x00) {
        return false
      }
      val host = origin.host.toByteArray(Charsets.UTF_8)
      // CONNECT domain:443
      output.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()))
      output.write(host)
      output.writeShort(443)
      output.flush()
      // Success requires complete framing. The listener may echo an IP/port
      // whose size differs from our requested domain form.
      socket.soTimeout = socketTimeoutMillis(deadline, outOfTime, check)
      if (input.readUnsignedByte() != 0x05 ||
        input.readUnsignedByte() != 0x00 ||
        input.readUnsignedByte() != 0x00
      ) return false
      // Address type 3 carries its own length byte; types 1 and 4 are fixed IPv4 and IPv6 sizes.
      val boundLen = when (input.readUnsignedByte()) {
        0x01 -> 4
        0x03 -> input.readUnsignedByte()
        0x04 -> 16
        else -> return false
      }
      // The two extra bytes are the bound port, which must be drained before TLS starts on this
      // stream.
      input.readFully(ByteArray(boundLen + 2))
      // The TLS phase may not outlive the origin deadline.
      socketTimeoutMillis(deadline, outOfTime, check)
      val tlsSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
        socket, origin.host, 443, true
      ) as SSLSocket
      tlsToClose = tlsSocket
      val tls13 = "TLSv1.3" in tlsSocket.supportedProtocols
      if (tls13) tlsSocket.enabledProtocols = arrayOf("TLSv1.3")
      // HTTPS hostname validation: a TLS handshake alone would accept a relay
      // presenting any certificate.
      tlsSocket.sslParameters = tlsSocket.sslParameters.apply {
        endpointIdentificationAlgorithm = "HTTPS"
      }
      tlsSocket.soTimeout = socketTimeoutMillis(deadline, outOfTime, check)
      tlsSocket.startHandshake()
      // If TLS 1.3 was available but the session negotiated less, the result counts as a
      // downgrade.
      if (tls13 && tlsSocket.session.protocol != "TLSv1.3") return false
      // This throws before the request is sent if time ran out during the handshake.
      socketTimeoutMillis(deadline, outOfTime, check)
      tlsSocket.outputStream.write(
        ("GET ${origin.path} HTTP/1.1\r\nHost: ${origin.host}\r\n" +
          "User-Agent: MeshGuard-Platform-Admission/1\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n")
          .toByteArray(Charsets.UTF_8)
      )
      tlsSocket.outputStream.flush()
      // Each read is given a timeout cut to the time left before the origin deadline.
      val refreshReadTimeout = SocketTimeoutSupplier(tlsSocket, deadline, outOfTime, check)
      val reader = BufferedInputStream(tlsSocket.inputStream)
      val passed = if (!shieldOn) {
        // Status line only: printable ASCII or CR, at most 256 characters.
        val status = StringBuilder()
        var matched = false
        var count = 0
        while (count < 256) {
          refreshReadTimeout.invoke()
          val read = reader.read()
          if (read < 0) break
          if (read == '\n'.code) {
            // The regex requires the CR that came before this LF, so a bare LF line never matches.
            matched = Regex("HTTP/1\\.[01] 204(?: [ -~]*)?\\r").matches(status)
            break
          }
          // Control bytes and non-ASCII end the scan unmatched.
          if (read != '\r'.code && read !in 32..126) break
          status.append(read.toChar())
          count++
        }
        matched
      } else {
        readExpectedBody(reader, origin.expectedByte, refreshReadTimeout)
      }
      // A pass that arrives after the watchdog fired is discarded.
      passed && !outOfTime.get() && check()
    }
  } catch (exception: Exception) {
    false
  } finally {
    try {
      socket.close()
    } catch (ignored: Exception) {
    }
    // The watchdog is cancelled without interrupting it, so a close already in progress can
    // finish.
    watchdog.cancel(false)
    tlsToClose?.let {
      try {
        it.close()
      } catch (ignored: Exception) {
      }
    }
  }
}

/**
 * Milliseconds left until [deadline], at least 1. Throws once the watchdog
 * fired, the deadline passed or [check] no longer holds.
 */
fun socketTimeoutMillis(
  deadline: Long,
  cancelled: AtomicBoolean,
  check: () -> Boolean
): Int {
  val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
  if (cancelled.get() || remaining <= 0L || !check()) throw IOException()
  // Sub-millisecond remainders become 1, because a socket timeout of 0 means wait forever.
  return remaining.toInt().coerceAtLeast(1)
}

/**
 * Reads an HTTP/1.x answer: the status must be 200, the headers are skipped and the body (read up
 * to 1 MiB) must not be empty; with [expectedByte] set, every body byte must equal it.
 * [beforeRead] runs before every read so each read is bounded by the time left.
 */
fun readExpectedBody(input: InputStream, expectedByte: Int?, beforeRead: () -> Any?): Boolean {
  // One line without its CR LF, at most 8 KiB; null at the end of the stream or past the limit.
  fun line(): String? {
    val text = StringBuilder()
    while (text.length < 8192) {
      beforeRead()
      val read = input.read()
      if (read < 0) return null
      if (read == '\n'.code) return text.removeSuffix("\r").toString()
      text.append(read.toChar())
    }
    return null
  }
  if (!Regex("HTTP/1\\.[01] 200(?: [ -~]*)?").matches(line() ?: return false)) return false
  // Header lines are skipped up to the empty line.
  var header = line()
  while (header != null && header.isNotEmpty()) header = line()
  if (header == null) return false
  val buffer = ByteArray(8192)
  var total = 0
  while (total < 1 shl 20) {
    beforeRead()
    val read = input.read(buffer)
    if (read < 0) break
    for (i in 0 until read) {
      if (expectedByte != null && (buffer[i].toInt() and 0xff) != expectedByte) return false
    }
    total += read
  }
  return total > 0
}
