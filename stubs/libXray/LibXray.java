// Stand-in for the gomobile-generated libXray.LibXray class (not the real Xray core and not
// its source), written from the calls this app makes. It understands the JSON "invoke" API for
// runXray / stopXray / getXrayState / xrayVersion and, for every "socks" inbound of the config,
// serves a plain SOCKS5 proxy (no auth, CONNECT only) that relays directly to the destination.
// Other inbounds, outbounds, routing and "env" are accepted but not acted on.
// Outbound relay sockets are not handed to the DialerController: plain java.net sockets do not
// expose their descriptor without opening JDK internals, so that step is skipped.
package libXray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {

    /**
     * A fixed string in this stub, whereas the real library reports the version of the Xray core
     * it is built with.
     */
    private static final String VERSION = "0.0.0-standin";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int HANDSHAKE_TIMEOUT_MS = 30000;

    private static final Object LOCK = new Object();
    private static Instance current;
    private static DialerController dialerController;

    private LibXray() {}

    public static String invoke(String request) {
        try {
            JSONObject req = new JSONObject(request);
            Object method = req.opt("method");
            if (!(method instanceof String)) return failure("request has no method");
            JSONObject payload = req.optJSONObject("payload");
            switch ((String) method) {
                case "runXray": {
                    Object xrayJson = payload == null ? null : payload.opt("xrayJson");
                    if (!(xrayJson instanceof String)) return failure("payload has no xrayJson");
                    String error = runXray((String) xrayJson);
                    return error == null ? success(new JSONObject()) : failure(error);
                }
                case "stopXray":
                    stopXray();
                    return success(new JSONObject());
                case "getXrayState":
                    synchronized (LOCK) {
                        return success(new JSONObject().put("running", current != null));
                    }
                case "xrayVersion":
                    return success(new JSONObject().put("version", VERSION));
                default:
                    return failure("unknown method: " + method);
            }
        } catch (JSONException | RuntimeException e) {
            return failure("bad request: " + e.getMessage());
        }
    }

    public static void registerDialerController(DialerController controller) {
        synchronized (LOCK) {
            dialerController = controller;
        }
    }

    /** The stand-in resolves with the JVM's resolver and protects no sockets, so nothing is kept. */
    public static void initDns(DialerController controller) {}

    public static void resetDns() {}

    private static String success(JSONObject data) {
        try {
            return new JSONObject().put("success", true).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String failure(String error) {
        try {
            return new JSONObject().put("success", false).put("error", String.valueOf(error)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null on success, else the reason it could not start. */
    private static String runXray(String xrayJson) {
        List<InetSocketAddress> socksAddresses = new ArrayList<>();
        try {
            JSONObject config = new JSONObject(xrayJson);
            Object inbounds = config.opt("inbounds");
            if (inbounds != null && !(inbounds instanceof JSONArray)) return "inbounds is not an array";
            JSONArray list = inbounds == null ? new JSONArray() : (JSONArray) inbounds;
            for (int i = 0; i < list.length(); i++) {
                JSONObject inbound = list.optJSONObject(i);
                if (inbound == null) return "inbound " + i + " is not an object";
                if (!"socks".equals(inbound.optString("protocol"))) continue;
                int port = parsePort(inbound.opt("port"));
                if (port < 0) return "inbound " + i + " has no valid port";
                String listen = inbound.optString("listen", "127.0.0.1");
                if (listen.isEmpty()) listen = "127.0.0.1";
                socksAddresses.add(new InetSocketAddress(InetAddress.getByName(listen), port));
            }
        } catch (JSONException e) {
            return "cannot read config: " + e.getMessage();
        } catch (UnknownHostException e) {
            return "bad listen address: " + e.getMessage();
        }

        synchronized (LOCK) {
            if (current != null) return "xray is already running";
            Instance instance = new Instance();
            for (InetSocketAddress address : socksAddresses) {
                try {
                    ServerSocket server = new ServerSocket();
                    server.setReuseAddress(true);
                    instance.listeners.add(server);
                    server.bind(address, 50);
                } catch (IOException e) {
                    instance.close();
                    return "cannot listen on " + address + ": " + e.getMessage();
                }
            }
            for (ServerSocket server : instance.listeners) {
                Thread acceptor = daemon("xray-socks-accept-" + server.getLocalPort(), () -> acceptLoop(instance, server));
                instance.acceptors.add(acceptor);
                acceptor.start();
            }
            current = instance;
            return null;
        }
    }

    private static void stopXray() {
        // Closed under the lock, so a runXray right after finds the ports free.
        synchronized (LOCK) {
            if (current != null) current.close();
            current = null;
        }
    }

    private static int parsePort(Object value) {
        int port;
        if (value instanceof Number) {
            port = ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // Only one whole number is read here; Xray also takes a port range such as
                // "1000-1010", which makes this stub reject the inbound.
                port = Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
        return port >= 0 && port <= 65535 ? port : -1;
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        return thread;
    }

    /** One running core: its listeners and every socket it has open. */
    private static final class Instance {
        final List<ServerSocket> listeners = new ArrayList<>();
        final List<Thread> acceptors = new ArrayList<>();
        private final Set<Socket> sockets = new HashSet<>();
        private boolean closed;

        /** Registers a socket; false (and the socket closed) when the instance is already stopped. */
        synchronized boolean track(Socket socket) {
            if (closed) {
                closeQuietly(socket);
                return false;
            }
            sockets.add(socket);
            return true;
        }

        synchronized void untrack(Socket socket) {
            sockets.remove(socket);
        }

        void close() {
            List<Socket> open;
            synchronized (this) {
                closed = true;
                open = new ArrayList<>(sockets);
                sockets.clear();
            }
            for (ServerSocket server : listeners) {
                try {
                    server.close();
                } catch (IOException ignored) {
                    // nothing more to free
                }
            }
            for (Socket socket : open) closeQuietly(socket);
            // A listener closed while a thread sits in accept() is only released once that
            // thread wakes up, so wait for the accept threads to make sure the ports are free.
            for (Thread acceptor : acceptors) {
                try {
                    acceptor.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static void acceptLoop(Instance instance, ServerSocket server) {
        while (!server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                return;
            }
            if (!instance.track(client)) return;
            daemon("xray-socks-client", () -> serveClient(instance, client)).start();
        }
    }

    private static void serveClient(Instance instance, Socket client) {
        Socket remote = null;
        boolean relaying = false;
        try {
            client.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // Greeting: VER NMETHODS METHODS...
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) noAuth |= m == 0;
            out.write(new byte[] {5, noAuth ? (byte) 0 : (byte) 0xFF});
            out.flush();
            if (!noAuth) return;

            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
            if (in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int addressType = in.readUnsignedByte();
            InetAddress address = null;
            String host = null;
            if (addressType == 1 || addressType == 4) {
                byte[] raw = new byte[addressType == 1 ? 4 : 16];
                in.readFully(raw);
                address = InetAddress.getByAddress(raw);
            } else if (addressType == 3) {
                byte[] raw = new byte[in.readUnsignedByte()];
                in.readFully(raw);
                host = new String(raw, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8, null);
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                reply(out, 7, null);
                return;
            }

            remote = new Socket();
            if (!instance.track(remote)) return;
            try {
                if (address == null) address = InetAddress.getByName(host);
                remote.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                reply(out, errorCode(e), null);
                return;
            }
            reply(out, 0, remote);
            client.setSoTimeout(0);

            Relay relay = new Relay(instance, client, remote);
            relaying = true;
            daemon("xray-socks-relay", () -> relay.pipe(relay.remote, relay.client)).start();
            relay.pipe(relay.client, relay.remote);
        } catch (IOException e) {
            // client went away or sent garbage: just drop it
        } finally {
            if (!relaying) {
                closeQuietly(client);
                instance.untrack(client);
                if (remote != null) {
                    closeQuietly(remote);
                    instance.untrack(remote);
                }
            }
        }
    }

    private static int errorCode(IOException e) {
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException
                || e instanceof SocketTimeoutException) return 4;
        if (e instanceof ConnectException) {
            String message = String.valueOf(e.getMessage()).toLowerCase();
            return message.contains("network is unreachable") ? 3 : 5;
        }
        return 1;
    }

    private static void reply(OutputStream out, int code, Socket bound) throws IOException {
        byte[] address = {0, 0, 0, 0};
        int port = 0;
        if (bound != null) {
            address = bound.getLocalAddress().getAddress();
            port = bound.getLocalPort();
        }
        byte[] message = new byte[6 + address.length];
        message[0] = 5;
        message[1] = (byte) code;
        message[3] = (byte) (address.length == 4 ? 1 : 4);
        System.arraycopy(address, 0, message, 4, address.length);
        message[message.length - 2] = (byte) (port >> 8);
        message[message.length - 1] = (byte) port;
        out.write(message);
        out.flush();
    }

    /** A client and its destination; bytes flow both ways until both directions end. */
    private static final class Relay {
        final Instance instance;
        final Socket client;
        final Socket remote;
        private int finished;

        Relay(Instance instance, Socket client, Socket remote) {
            this.instance = instance;
            this.client = client;
            this.remote = remote;
        }

        /** Copies one direction; an orderly end is passed on as a half close, an error ends both. */
        void pipe(Socket from, Socket to) {
            byte[] buffer = new byte[16 * 1024];
            boolean orderly = false;
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                to.shutdownOutput();
                orderly = true;
            } catch (IOException ignored) {
                // one side went away
            }
            boolean done;
            synchronized (this) {
                done = !orderly || ++finished == 2;
            }
            if (done) {
                closeQuietly(client);
                closeQuietly(remote);
                instance.untrack(client);
                instance.untrack(remote);
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
