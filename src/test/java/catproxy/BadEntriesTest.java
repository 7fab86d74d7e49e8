/*
 * Checks that malformed entries in CATNoProxify, CATProxify and CATProxyGateway are each reported
 * on standard output and skipped, while the valid entries beside them still take effect. Standard
 * output is captured around the first socket. That socket must reach the proxy with only a port
 * header, and a second socket to the excluded port must go direct.
 */
package catproxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/** Bad entries in each property are reported and skipped; the valid ones still work. */
class BadEntriesTest {
    @Test
    void badEntriesAreReportedAndSkipped() throws Exception {
        try (ServerSocket proxy = Loopback.listen(); ServerSocket excluded = Loopback.listen()) {
            System.setProperty("CATNoProxify", "http," + excluded.getLocalPort());
            // Two bad server entries come before the one valid server, so parsing has to go on
            // past them.
            System.setProperty("CATProxify", "no-such-host.invalid,localhost:cat,localhost:" + proxy.getLocalPort());
            System.setProperty("CATProxyGateway", "localhost:gw");
            Loopback.install();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream stdout = System.out;
            // The capture has to be in place before the first Socket below, since that is when the
            // entries are read and reported.
            System.setOut(new PrintStream(out, true));
            try (Socket socket = new Socket("localhost", 4321)) {
                // Without a usable gateway, the valid server is the proxy itself.
                assertArrayEquals(Loopback.portHeader(4321, "hi"), Loopback.received(socket, proxy, "hi"));
            } finally {
                System.setOut(stdout);
            }
            String report = out.toString();
            assertTrue(report.contains("Invalid port number >http< in CATNoProxify"), report);
            assertTrue(report.contains("Invalid server host >no-such-host.invalid< in CATProxify"), report);
            assertTrue(report.contains("Invalid server host >localhost:cat< in CATProxify"), report);
            assertTrue(report.contains("Invalid gateway host >localhost:gw< in CATProxyGateway"), report);
            // The excluded port follows the bad entry http in the list, so reaching it directly
            // with unchanged bytes shows that the valid part of the list was kept.
            try (Socket socket = new Socket("localhost", excluded.getLocalPort())) {
                assertArrayEquals("hi".getBytes(), Loopback.received(socket, excluded, "hi"));
            }
        }
    }
}
