package catproxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CATProxySocketImplFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loopback peers for the tests (targets, proxies and gateways are plain ServerSockets), and
 * reflective access to the members that only java.net can reach.
 */
final class Loopback {
    static ServerSocket listen() throws IOException {
        return listen(InetAddress.getLoopbackAddress());
    }

    /** A ServerSocket whose accept gives up after 10 s, so that a misrouted connect fails the test. */
    static ServerSocket listen(InetAddress address) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, address);
        server.setSoTimeout(10_000);
        return server;
    }

    /** A loopback port on which nothing listens. */
    static int closedPort() throws IOException {
        try (ServerSocket server = listen()) {
            return server.getLocalPort();
        }
    }

    /** Installs the factory; the properties must be set before, since the first socket loads the class. */
    static void install() throws IOException {
        Socket.setSocketImplFactory(new CATProxySocketImplFactory());
    }

    /** Writes text on client, ends its output, and returns all that server's next connection received. */
    static byte[] received(Socket client, ServerSocket server, String text) throws IOException {
        client.getOutputStream().write(text.getBytes());
        client.shutdownOutput();
        try (Socket peer = server.accept()) {
            return peer.getInputStream().readAllBytes();
        }
    }

    /** What a CAT server gets without a gateway: the requested port, little-endian, then the application's bytes. */
    static byte[] portHeader(int port, String text) {
        return ByteBuffer.allocate(4 + text.length()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(port).put(text.getBytes()).array();
    }

    /** A stream-socket impl made by the factory, as Socket would make it. */
    static SocketImpl impl() throws Exception {
        SocketImpl impl = new CATProxySocketImplFactory().createSocketImpl();
        call(impl, "create", new Class<?>[] {boolean.class}, true);
        return impl;
    }

    /** Calls a non-public method of impl's class or of one of its superclasses, throwing what it throws. */
    static Object call(SocketImpl impl, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = impl.getClass(); ; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(impl, args);
            } catch (NoSuchMethodException e) {
                // declared higher up
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
    }

    private Loopback() {
    }
}
