/*
 * Stand-in for the CATLauncher proxy service and the CATGateway, two other programs that cannot be
 * had here; written from what CATProxyPlainSocketImpl sends them. Run with the JDK's single-file
 * launcher:
 *
 *     java stubs/CATProxyServer.java server [port]    (default 12872)
 *     java stubs/CATProxyServer.java gateway [port]   (default 18271)
 *
 * server: reads the requested port (4 bytes, little-endian) and relays to that port on localhost.
 * gateway: reads the length byte, the server's name, the server's CAT port and the requested port
 * (4 little-endian bytes each), connects to the server's CAT port, sends it the requested port and
 * relays. Each connection gets its own thread, and one line on standard output.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CATProxyServer {
    public static void main(String[] args) throws IOException {
        boolean gateway = args[0].equals("gateway");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : gateway ? 18271 : 12872;
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println(args[0] + " listening on port " + port);
            while (true) {
                Socket client = listener.accept();
                new Thread(() -> serve(client, gateway)).start();
            }
        }
    }

    static void serve(Socket client, boolean gateway) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            Socket next;
            if (gateway) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                String host = new String(name);
                int serverPort = readPort(in);
                int port = readPort(in);
                next = new Socket(host, serverPort);
                next.getOutputStream().write(
                        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(port).array());
                System.out.println("gateway: relaying to " + host + ":" + serverPort + " for port " + port);
            } else {
                int port = readPort(in);
                next = new Socket("localhost", port);
                System.out.println("server: relaying to localhost:" + port);
            }
            relay(client, next);
            relay(next, client);
        } catch (IOException e) {
            System.out.println("failed: " + e);
            close(client);
        }
    }

    static int readPort(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /** Copies from one socket to the other on its own thread, and closes both when either side closes. */
    static void relay(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other direction closed the sockets
            }
            close(from, to);
        }).start();
    }

    static void close(Socket... sockets) {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
