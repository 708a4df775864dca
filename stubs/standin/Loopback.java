// The stand-ins' one guard (and the run's steps'): runs and tests here reach only this machine, so
// a stand-in connects or sends to a host taken from its input only when it is a loopback address.
package standin;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;

public final class Loopback {
    private Loopback() {
    }

    /** The host's address if it is a loopback one; otherwise prints "[who] refused host: ..." and throws. */
    public static InetAddress check(String who, String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (address.isLoopbackAddress()) return address;
        System.out.println("[" + who + "] refused " + host + ": not a loopback address");
        throw new ConnectException(host + " refused: not a loopback address");
    }
}
