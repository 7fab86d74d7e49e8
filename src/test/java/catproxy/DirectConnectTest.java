/*
 * Installs the factory with CATProxify unset and checks that a socket to a loopback listener
 * delivers its bytes exactly as written, with no port header in front.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/** The factory is installed and CATProxify is unset. */
class DirectConnectTest {
    @Test
    void socketReachesTargetDirectlyWithItsBytesUnchanged() throws Exception {
        Loopback.install();
        try (ServerSocket target = Loopback.listen();
             Socket socket = new Socket("localhost", target.getLocalPort())) {
            assertArrayEquals("hello".getBytes(), Loopback.received(socket, target, "hello"));
        }
    }
}
