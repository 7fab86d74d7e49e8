/*
 * Reads the URL given as its argument with the JDK's own URL.openStream() and prints the body,
 * after installing the CAT proxy socket factory: the unchanged HTTP client goes direct, or through
 * the CAT proxy service or gateway, as the CATProxify, CATNoProxify and CATProxyGateway properties
 * say. Run after the build, from the project's root:
 *
 *     java --patch-module java.base=target/classes [-DCATProxify=...] examples/CATProxyExample.java URL
 */

import java.io.InputStream;
import java.net.CATProxySocketImplFactory;
import java.net.Socket;
import java.net.URL;

public class CATProxyExample {
    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws Exception {
        Socket.setSocketImplFactory(new CATProxySocketImplFactory());
        try (InputStream body = new URL(args[0]).openStream()) {
            body.transferTo(System.out);
        }
    }
}
