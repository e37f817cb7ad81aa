// Stand-in for the TUN device behind android.net.VpnService.Builder (not the platform code),
// written from the calls this app makes: a Robolectric shadow that checks and records the
// builder's settings like the platform would and, on establish(), hands out a
// ParcelFileDescriptor holding a real descriptor on a temporary file instead of a TUN. Each
// established configuration is kept in a static list that tests read and clear with reset().
// Needs Linux /proc to learn the descriptor number (see TunDescriptor).
package shadows;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** One call to establish(), with the builder settings at that moment. */
    public static final class Established {
        public final String session;
        public final int mtu;
        public final boolean blocking;
        public final List<String> addresses;
        public final List<String> routes;
        public final List<String> dnsServers;
        public final List<String> allowedApplications;
        public final List<String> disallowedApplications;
        public final ParcelFileDescriptor descriptor;

        Established(ShadowVpnServiceBuilder builder, ParcelFileDescriptor descriptor) {
            this.session = builder.session;
            this.mtu = builder.mtu;
            this.blocking = builder.blocking;
            this.addresses = copy(builder.addresses);
            this.routes = copy(builder.routes);
            this.dnsServers = copy(builder.dnsServers);
            this.allowedApplications = copy(builder.allowed);
            this.disallowedApplications = copy(builder.disallowed);
            this.descriptor = descriptor;
        }

        private static List<String> copy(List<String> list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    private static final List<Established> ESTABLISHED = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;

    private String session;
    private int mtu = -1;
    private boolean blocking;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    /** Every configuration established since the last reset(), oldest first. */
    public static synchronized List<Established> established() {
        return new ArrayList<>(ESTABLISHED);
    }

    /** The newest established configuration, or null. */
    public static synchronized Established lastEstablished() {
        return ESTABLISHED.isEmpty() ? null : ESTABLISHED.get(ESTABLISHED.size() - 1);
    }

    @Resetter
    public static synchronized void reset() {
        ESTABLISHED.clear();
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress ip = parse(address);
        checkPrefix(ip, prefixLength);
        if (ip.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress ip = parse(address);
        checkPrefix(ip, prefixLength);
        // Bits beyond the prefix must be zero.
        byte[] bytes = ip.getAddress();
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >>> (bit % 8))) != 0) {
                throw new IllegalArgumentException("Bad address");
            }
        }
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress ip = parse(address);
        if (ip.isLoopbackAddress() || ip.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApp(packageName);
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApp(packageName);
        disallowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        ParcelFileDescriptor descriptor;
        try {
            descriptor = TunDescriptor.create();
        } catch (IOException e) {
            throw new IllegalStateException("cannot create the stand-in TUN descriptor", e);
        }
        synchronized (ShadowVpnServiceBuilder.class) {
            ESTABLISHED.add(new Established(this, descriptor));
        }
        return descriptor;
    }

    /**
     * The stand-in TUN: a read/write descriptor on a temporary file. Robolectric's own
     * ParcelFileDescriptor reads and moves a private JDK field in getFd() and close(), which
     * fails unless java.io is opened to it, so this one keeps its own file and answers getFd(),
     * getFileDescriptor() and close() itself. The descriptor number is looked up once through
     * /proc/self/fd. Other ParcelFileDescriptor methods (dup, detachFd, ...) are not supported.
     */
    private static final class TunDescriptor extends ParcelFileDescriptor {
        private final RandomAccessFile file;
        private final int fd;
        private volatile boolean closed;

        private TunDescriptor(RandomAccessFile file, int fd) {
            super((ParcelFileDescriptor) null);
            this.file = file;
            this.fd = fd;
        }

        static TunDescriptor create() throws IOException {
            File path = File.createTempFile("standin-tun", ".dev");
            try {
                RandomAccessFile file = new RandomAccessFile(path, "rw");
                int fd = descriptorNumber(path.toPath().toRealPath());
                if (fd < 0) {
                    file.close();
                    throw new IOException("cannot find the descriptor number of " + path);
                }
                return new TunDescriptor(file, fd);
            } finally {
                // The open descriptor keeps the (now nameless) file alive until it is closed.
                path.delete();
            }
        }

        private static int descriptorNumber(Path target) throws IOException {
            try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path entry : fds) {
                    try {
                        if (target.equals(Files.readSymbolicLink(entry))) {
                            return Integer.parseInt(entry.getFileName().toString());
                        }
                    } catch (IOException | NumberFormatException ignored) {
                        // closed meanwhile, or not a descriptor entry
                    }
                }
            }
            return -1;
        }

        @Override
        public int getFd() {
            if (closed) throw new IllegalStateException("Already closed");
            return fd;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            try {
                return file.getFD();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() throws IOException {
            closed = true;
            file.close();
        }

        @Override
        public String toString() {
            return "{ParcelFileDescriptor: stand-in TUN fd " + fd + (closed ? ", closed}" : "}");
        }
    }

    /** Numeric addresses only, like the platform: a host name is an error, never a lookup. */
    private static InetAddress parse(String address) {
        boolean numeric = address != null
                && (address.indexOf(':') >= 0 ? !address.startsWith("[") : isDottedQuad(address));
        if (!numeric) throw new IllegalArgumentException("Bad address: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }

    private static boolean isDottedQuad(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    private static void checkPrefix(InetAddress ip, int prefixLength) {
        if (ip.isLoopbackAddress()) throw new IllegalArgumentException("Bad address");
        int max = ip instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    private void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = owner().getPackageManager();
        // Throws NameNotFoundException for a package that is not installed.
        pm.getApplicationInfo(packageName, 0);
    }

    /** The VpnService this builder belongs to, or the application when it is not attached. */
    private Context owner() {
        for (Class<?> c = realBuilder.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (VpnService.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        VpnService service = (VpnService) field.get(realBuilder);
                        if (service != null && service.getBaseContext() != null) return service;
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // fall back below
                    }
                }
            }
        }
        return ActivityThread.currentApplication();
    }
}
