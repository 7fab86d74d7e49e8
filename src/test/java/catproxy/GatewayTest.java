/*
 * Checks that with a gateway set, a connect lands on the gateway, which gets the server's name,
 * the server's CAT port and the requested port before the application's bytes. The server's port
 * is closed because only the gateway should be reached.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

/** CATProxyGateway=localhost:g and CATProxify=localhost:p. */
class GatewayTest {
    @Test
    void connectLandsOnGatewayWithServerNameAndPorts() throws Exception {
        try (ServerSocket gateway = Loopback.listen()) {
            int server = Loopback.closedPort();
            System.setProperty("CATProxyGateway", "localhost:" + gateway.getLocalPort());
            System.setProperty("CATProxify", "localhost:" + server);
            Loopback.install();
            // The expected 20 bytes are the name length 9, localhost, the server port and 4321 as
            // little-endian ints (4321 becomes E1 10 00 00), then hi.
            byte[] expected = ByteBuffer.allocate(1 + 9 + 4 + 4 + 2).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 9).put("localhost".getBytes()).putInt(server).putInt(4321)
                    .put("hi".getBytes()).array();
            try (Socket socket = new Socket("localhost", 4321)) {
                assertArrayEquals(expected, Loopback.received(socket, gateway, "hi"));
            }
        }
    }
}
