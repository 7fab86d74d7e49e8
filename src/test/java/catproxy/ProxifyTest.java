/*
 * Checks routing with one CAT server on loopback and one excluded port. Connects to localhost go
 * to the server with a 4-byte port header, except those to the excluded port, and other hosts go
 * direct. The two listeners are shared by every test and stay open until release.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CATProxify=localhost:p and CATNoProxify=n, no gateway. */
class ProxifyTest {
    /**
     * The port requested on the target host, which the proxy sees only in the header.
     */
    static final int TARGET = 4321;
    static ServerSocket proxy;
    static ServerSocket excluded;

    @BeforeAll
    static void configure() throws Exception {
        proxy = Loopback.listen();
        excluded = Loopback.listen();
        System.setProperty("CATProxify", "localhost:" + proxy.getLocalPort());
        // An entry made of just a port number excludes that port.
        System.setProperty("CATNoProxify", String.valueOf(excluded.getLocalPort()));
        Loopback.install();
    }

    @AfterAll
    static void release() throws Exception {
        proxy.close();
        excluded.close();
    }

    @Test
    void listedHostLandsOnProxyWithPortHeaderAndGetsItsReply() throws Exception {
        try (Socket socket = new Socket("localhost", TARGET)) {
            // This is written before accept, since the connection already waits in the proxy's
            // backlog.
            socket.getOutputStream().write("ping".getBytes());
            try (Socket peer = proxy.accept()) {
                // The 8 bytes are the 4-byte header for 4321, then ping.
                assertArrayEquals(Loopback.portHeader(TARGET, "ping"), peer.getInputStream().readNBytes(8));
                peer.getOutputStream().write("pong".getBytes());
                // The reply reaches the application with no header.
                assertArrayEquals("pong".getBytes(), socket.getInputStream().readNBytes(4));
            }
        }
    }

    @Test
    void unlistedHostGoesDirect() throws Exception {
        try (ServerSocket target = Loopback.listen(InetAddress.getByName("127.0.0.2"));
             Socket socket = new Socket(target.getInetAddress(), target.getLocalPort())) {
            assertArrayEquals("hi".getBytes(), Loopback.received(socket, target, "hi"));
        }
    }

    @Test
    void excludedPortOfListedHostGoesDirect() throws Exception {
        try (Socket socket = new Socket("localhost", excluded.getLocalPort())) {
            assertArrayEquals("hi".getBytes(), Loopback.received(socket, excluded, "hi"));
        }
    }

    @Test
    void hostNameConnectMatchesListedNameWithoutRegardToCase() throws Exception {
        SocketImpl impl = Loopback.impl();
        try {
            // connect(String, int) with the name in capitals must still be proxified.
            Loopback.call(impl, "connect", new Class<?>[] {String.class, int.class}, "LOCALHOST", TARGET);
            try (Socket peer = proxy.accept()) {
                // Nothing was written, so only the 4-byte header arrives.
                assertArrayEquals(Loopback.portHeader(TARGET, ""), peer.getInputStream().readNBytes(4));
            }
        } finally {
            // The impl is closed by reflection because no Socket owns it.
            Loopback.call(impl, "close", new Class<?>[0]);
        }
    }

    @Test
    void withoutModifpleAnAddressConnectFollowsTheReverseResolvedName() throws Exception {
        Field modifple = Class.forName("java.net.CATProxyPlainSocketImpl").getField("MODIFPLE");
        modifple.setAccessible(true);
        // The field is static, so it is set back in finally to keep the other tests on the
        // default.
        modifple.set(null, false);
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try (Socket socket = new Socket(loopback, TARGET); Socket peer = proxy.accept()) {
            assertArrayEquals(Loopback.portHeader(TARGET, ""), peer.getInputStream().readNBytes(4));
        } finally {
            modifple.set(null, true);
        }
    }
}
