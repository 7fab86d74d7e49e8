/*
 * Covers the failure paths of the factory's socket impl, with the only CAT server on a loopback
 * port where nothing listens. Two tests call the impl's protected connect by reflection, and one
 * goes through a plain Socket.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.UnknownHostException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CATProxify=localhost:c, where nothing listens on c. */
class ErrorsTest {
    /**
     * These parameter types pick connect(SocketAddress, int) among the impl's overloads.
     */
    static final Class<?>[] SOCKET_ADDRESS_CONNECT = {SocketAddress.class, int.class};

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("CATProxify", "localhost:" + Loopback.closedPort());
        Loopback.install();
    }

    @Test
    void addressThatIsNotAnInetSocketAddressIsRejected() throws Exception {
        SocketImpl impl = Loopback.impl();
        // This anonymous subclass is a SocketAddress but not an InetSocketAddress.
        SocketAddress other = new SocketAddress() { };
        assertThrows(IllegalArgumentException.class,
                () -> Loopback.call(impl, "connect", SOCKET_ADDRESS_CONNECT, other, 0));
    }

    @Test
    void unresolvedAddressThrowsUnknownHostException() {
        assertThrows(UnknownHostException.class,
                () -> new Socket().connect(InetSocketAddress.createUnresolved("no-such-host.invalid", 80)));
    }

    @Test
    void refusedProxifiedConnectThrowsAndClosesTheSocket() throws Exception {
        SocketImpl impl = Loopback.impl();
        // localhost is the listed server host, so the connect goes to the closed port and is
        // refused.
        assertThrows(ConnectException.class, () -> Loopback.call(impl, "connect", SOCKET_ADDRESS_CONNECT,
                new InetSocketAddress("localhost", 4321), 0));
        // A null file descriptor after the failure shows that the impl closed itself.
        assertNull(Loopback.call(impl, "getFileDescriptor", new Class<?>[0]));
    }
}
