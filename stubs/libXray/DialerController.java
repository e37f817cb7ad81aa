// Stand-in for the gomobile-generated libXray.DialerController interface (not the real
// libXray library), written from the calls this app makes to it.
package libXray;

/** Receives the descriptor of an outbound socket so the VPN can keep it out of the tunnel. */
public interface DialerController {
    boolean protectFd(long fd);
}
