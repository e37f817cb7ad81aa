// Stand-in for the hev-socks5-tunnel JNI entry points com.v2ray.ang.service.TProxyService (not
// the real tun2socks library and not its source), written from the calls this app makes.
// It reads the YAML config the app wrote, checks the socks5 section and the TUN descriptor, and
// records that the tunnel "runs"; no packets are moved.
package com.v2ray.ang.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class TProxyService {

    private static String runningConfigPath;
    private static int runningFd = -1;
    private static String socksAddress;
    private static int socksPort;

    private TProxyService() {}

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (fd < 0) throw new IllegalStateException("bad TUN descriptor: " + fd);
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(configPath), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read config " + configPath, e);
        }
        // Looks only at the keys directly under the top-level "socks5:" mapping.
        String port = null;
        String address = null;
        int sectionIndent = -1;
        int childIndent = -1;
        for (String raw : lines) {
            String line = stripComment(raw);
            if (line.trim().isEmpty()) continue;
            int indent = line.length() - line.stripLeading().length();
            String text = line.trim();
            if (sectionIndent >= 0 && indent <= sectionIndent) sectionIndent = -1;
            if (sectionIndent < 0) {
                if (text.equals("socks5:")) {
                    sectionIndent = indent;
                    childIndent = -1;
                }
                continue;
            }
            if (childIndent < 0) childIndent = indent;
            if (indent != childIndent) continue;
            int colon = text.indexOf(':');
            if (colon < 0) continue;
            String key = text.substring(0, colon).trim();
            String value = unquote(text.substring(colon + 1).trim());
            if (key.equals("port")) port = value;
            if (key.equals("address")) address = value;
        }
        int portNumber;
        try {
            portNumber = Integer.parseInt(port == null ? "" : port);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("config has no socks5 port: " + configPath);
        }
        if (portNumber <= 0 || portNumber > 65535) {
            throw new IllegalStateException("bad socks5 port " + portNumber + " in " + configPath);
        }
        runningConfigPath = configPath;
        runningFd = fd;
        socksPort = portNumber;
        socksAddress = address;
    }

    public static synchronized void TProxyStopService() {
        runningConfigPath = null;
        runningFd = -1;
        socksPort = 0;
        socksAddress = null;
    }

    private static String stripComment(String line) {
        int hash = line.indexOf(" #");
        if (line.trim().startsWith("#")) return "";
        return hash >= 0 ? line.substring(0, hash) : line;
    }

    private static String unquote(String value) {
        if (value.length() >= 2
                && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
