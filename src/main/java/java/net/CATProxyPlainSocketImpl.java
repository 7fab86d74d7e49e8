package java.net;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * PlainSocketImpl extension that works with
 * the CATLauncher and the CATGateway proxy mechanism.
 *
 *
 * <p>
 * The CATLauncher proxy services must be made available by specifying
 * a non-empty value to the system property CATProxify. Once enabled, the
 * CAT Proxy service intercepts all outgoing connect to the listed hosts.
 * Hosts to be proxified are actually specified in the CATProxify system
 * property and are separated by commas.
 *
 * <p>
 * Hosts can contain an optional port number on which they listen,
 * otherwise they are connected to on the default CAT port (12872).
 *
 * <p>
 * Ports listed (comma separated) in the CATNoProxify system property
 * are always connected to directly.
 *
 * <p>
 * At connecting time, if the system property CATProxyGateway specify
 * the address of a gateway, this gateway is connected to, and informed
 * of the real service location so that it can setup a proxification
 * mechanism.
 *
 * @see java.net.SocketImpl
 */

class CATProxyPlainSocketImpl extends PlainSocketImpl {
    /**
     * Count of valid entries in the three server arrays; the arrays are sized by token count, so
     * only indices below this value are filled and searched.
     */
    private static int servers;
    private static int[] serverPorts;
    private static String[] serverHosts;
    private static InetAddress[] serverAddrs;
    /**
     * Count of valid entries in directPorts; slots at or past it are never read.
     */
    private static int direct;
    private static int[] directPorts;
    private static boolean hasGateway;
    private static int gatewayPort;
    private static InetAddress gatewayHost;

    private final static boolean       debugOn = false;
    private final static int           defaultServerPort  = 12872;
    private final static int           defaultGatewayPort = 18271;

    /**
     * Read once by initTargets when the class loads, and again on every address connect, so
     * changing it later alters the connect path but not how targets were parsed.
     */
    public static boolean MODIFPLE = true;

    static                   { initTargets(); }

    /**
     * Creates a client-socket implementation.
     */
    CATProxyPlainSocketImpl() {
        super(false);
    }

    /**
     * Parses the three system properties once. Bad entries are reported and skipped rather than
     * failing class loading, so a partly invalid list still yields the valid entries.
     */
    private static void initTargets() {
        String                  tmp_host;
        String                  tmp_port;
        String                  hosts;
        StringTokenizer         tokeniser;
        int                     nbHosts;

        servers  = 0;
        direct = 0;
        hasGateway = false;
        // Ports not to be proxified
        hosts = System.getProperty("CATNoProxify");
        if ((hosts != null) && (hosts.length()>0)) {
            tokeniser = new StringTokenizer(hosts, ",");
            // StringTokenizer drops empty tokens, so "80,,81" gives two slots, both filled.
            directPorts = new int[tokeniser.countTokens()];
            while (tokeniser.hasMoreTokens()) {
                tmp_port = tokeniser.nextToken();
                try {
                    directPorts[direct] = Integer.parseInt(tmp_port);
                    direct++;
                }
                catch(Exception e) {
                    System.out.println("*** CorbaProxy.initTargets ***");
                    System.out.println("Invalid port number >"+tmp_port+"< in CATNoProxify");
                }
            }
        }
        // The proxified hosts
        hosts = System.getProperty("CATProxify");
        // With no CATProxify value the gateway is not parsed and servers stays 0, so every connect
        // goes direct.
        if ((hosts == null) || (hosts.length()==0)) {
            return;
        }
        // The gateway specification
        String proxyGateway= System.getProperty("CATProxyGateway");
        if ((proxyGateway != null) && (proxyGateway.length()>0)) {
            // Split at the first colon: "gw:9000" gives host "gw" and port 9000; "gw" alone uses
            // port 18271.
            int sepPos = proxyGateway.indexOf(':');
            try {
                if (sepPos == -1) {
                    gatewayHost = InetAddress.getByName(proxyGateway);
                    gatewayPort = defaultGatewayPort;
                }
                else {
                    tmp_host = proxyGateway.substring(0, sepPos);
                    tmp_port = proxyGateway.substring(sepPos+1);
                    gatewayHost = InetAddress.getByName(tmp_host);
                    gatewayPort = Integer.parseInt(tmp_port);
                }
                // Set only after both the host lookup and the port parse succeed; any failure
                // leaves it false and all proxied traffic goes to the servers directly.
                hasGateway = true;
            } catch (Exception e) {
                System.out.println("*** CorbaProxy.initTargets ***");
                System.out.println("Invalid gateway host >"+proxyGateway+"< in CATProxyGateway");
            }
        }
        tokeniser = new StringTokenizer(hosts, ",");
        nbHosts = tokeniser.countTokens();
        serverHosts = new String[nbHosts];
        serverAddrs = new InetAddress[nbHosts];
        serverPorts = new int[nbHosts];
        while (tokeniser.hasMoreTokens()) {
            tmp_host = tokeniser.nextToken();
            int sepPos = tmp_host.indexOf(':');
            try {

                // Here the address is always resolved, since address connects match on it, and the
                // host text is kept as written, without its port suffix. "db:4000" gives host "db"
                // and port 4000.
                if (MODIFPLE) {
                    int tmp_lport = defaultServerPort;
                    if (sepPos != -1) {
                        tmp_lport = Integer.parseInt(tmp_host.substring(sepPos+1));
                        tmp_host = tmp_host.substring(0, sepPos);
                    }
                    serverAddrs[servers] = InetAddress.getByName(tmp_host);
                    serverHosts[servers] = tmp_host;
                    serverPorts[servers] = tmp_lport;

                } else {

                    // With a gateway, only a name is stored and serverAddrs stays null for this
                    // slot. The name is the looked-up host name, or the raw text if the lookup
                    // fails.
                    if (sepPos == -1) {
                        //  We check if there is a gateway
                        if (hasGateway) {
                            // If gateway defined no need for addresses
                            try {
                                serverHosts[servers] = InetAddress.getByName(tmp_host).getHostName();
                            } catch (UnknownHostException eu) {
                                serverHosts[servers] = tmp_host;
                            }
                        }  else {
                            serverAddrs[servers] = InetAddress.getByName(tmp_host);
                            serverHosts[servers] = serverAddrs[servers].getHostName();
                        }
                        serverPorts[servers] = defaultServerPort;
                    } else {
                        String host_part = tmp_host.substring(0, sepPos);
                        tmp_port = tmp_host.substring(sepPos+1);
                        // We check if there is a gateway
                        if (hasGateway) {
                            // If gateway defined no need for addresses
                            try {
                                serverHosts[servers] = InetAddress.getByName(host_part).getHostName();
                            } catch (UnknownHostException eu) {
                                serverHosts[servers] = host_part;
                            }
                        }  else {
                            serverAddrs[servers] = InetAddress.getByName(host_part);
                            serverHosts[servers] = serverAddrs[servers].getHostName();
                        }
                        serverPorts[servers] = Integer.parseInt(tmp_port);
                    }
                }
                // Reached only when every field of the slot was set; after a failed token the same
                // slot is reused by the next one.
                servers++;
            }
            catch(Exception e) {
                System.out.println("*** CorbaProxy.initTargets ***");
                System.out.println("Invalid server host >"+tmp_host+"< in CATProxify (Exception "+e.getMessage()+")");
            }
        }
    }


/**
      * Connects this socket to the specified port on the named host.
      *
      * @param      host   the name of the remote host.
      * @param      port   the port number.
      * @exception  IOException  if an I/O error occurs when attempting a
      *               connection.
      */
    protected void connect(String host, int port) throws UnknownHostException, IOException {
        // Closing on failure releases the underlying socket before the exception reaches the
        // caller.
        try {
            connectToHost(host, port);
        } catch (IOException e) {
            super.close();
            throw e;
        }
    }


    private void connectToHost(String host, int port) throws UnknownHostException, IOException {
                int   proxifiedIndex;
        byte  streamBytes[] = null;

                // Index into the server arrays, or -1 for a direct connection.
                proxifiedIndex = needProxification(host, port);

        if (proxifiedIndex < 0) {
            // Direct connection
            super.connect(host, port);
        } else {
            if (hasGateway) {
               super.connect(gatewayHost, gatewayPort);
               // The header written next is tiny; disabling Nagle sends it without waiting for
               // more data.
               super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
               // Send the hostname
               byte strBuf[] = serverHosts[proxifiedIndex].getBytes();
               int strLen = strBuf.length;
               // Layout: length byte, host bytes, little-endian server port, little-endian
               // requested port. "db", 12872, 80 gives 02 'd' 'b' 48 32 00 00 50 00 00 00.
               streamBytes = new byte[1 + strLen + 4 + 4];
               // Only the low 8 bits of the byte count fit, so the prefix describes names up to
               // 255 bytes.
               streamBytes[0] = (byte) (strLen & 0xFF);
               try {
                   System.arraycopy(strBuf, 0, streamBytes, 1, strLen);
               } catch (Exception e) {
                   System.out.println("*** CorbaProxy.connectToHost ***");
                   System.out.println("Hostname >"+serverHosts[proxifiedIndex]+"< streaming error");
                   e.printStackTrace();
                   throw new IOException();
               }
               streamBytes[strLen + 1] = (byte) (serverPorts[proxifiedIndex] & 0xFF);
               streamBytes[strLen + 2] = (byte) ((serverPorts[proxifiedIndex] & 0xFF00) >> 8);
               streamBytes[strLen + 3] = (byte) ((serverPorts[proxifiedIndex] & 0xFF0000) >> 16);
               // The sign-extending shift does no harm, because the byte cast keeps only the low 8
               // bits.
               streamBytes[strLen + 4] = (byte) ((serverPorts[proxifiedIndex] & 0xFF000000) >> 24);
               streamBytes[strLen + 5] = (byte) (port & 0xFF);
               streamBytes[strLen + 6] = (byte) ((port & 0xFF00) >> 8);
               streamBytes[strLen + 7] = (byte) ((port & 0xFF0000) >> 16);
               streamBytes[strLen + 8] = (byte) ((port & 0xFF000000) >> 24);
               super.getOutputStream().write(streamBytes);
            } else {
               // Without a gateway the listed server is the proxy itself, on its CAT port. Only
               // the requested port is sent, so 80 goes out as 50 00 00 00.
               super.connect(serverAddrs[proxifiedIndex], serverPorts[proxifiedIndex]);
               super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
               // Send remote port
               streamBytes = new byte[4];
               streamBytes[0] = (byte) (port & 0xFF);
               streamBytes[1] = (byte) ((port & 0xFF00) >> 8);
               streamBytes[2] = (byte) ((port & 0xFF0000) >> 16);
               streamBytes[3] = (byte) ((port & 0xFF000000) >> 24);
               super.getOutputStream().write(streamBytes);
            }
        }
    }


    /**
     * Excluded ports are checked first, so they win over a host match. Names compare
     * case-insensitively, and the first match is returned.
     */
    private int needProxification(String host, int port) {
        int                 i;

        for(i=0; i<direct; i++) {
            if (port == directPorts[i]) {
                return(-1);
            }
        }
        for(i=0; i<servers; i++) {
            if (host.equalsIgnoreCase(serverHosts[i])) {
                break;
            }
        }
        if (i>=servers) {
            return(-1);
        }
        return(i);
    }

    /**
     * Matches on resolved addresses; slots whose serverAddrs entry is null never match, since
     * InetAddress.equals(null) is false.
     */
    private int needProxification(InetAddress host, int port) {
        int                 i;

        for(i=0; i<direct; i++) {
            if (port == directPorts[i]) {
                return(-1);
            }
        }
        for(i=0; i<servers; i++) {
            if (host.equals(serverAddrs[i])) {
                break;
            }
        }
        if (i>=servers) {
            return(-1);
        }
        return(i);
    }

    /**
     * Connects this socket to the specified port number on the specified host.
     *
     * @param      address   the IP address of the remote host.
     * @param      port      the port number.
     * @exception  IOException  if an I/O error occurs when attempting a
     *               connection.
     */
    protected void connect(InetAddress address, int port) throws IOException {
        try {
            // A timeout of 0 is passed for the untimed connect.
            connectToAddress(address, port, 0);
        } catch (IOException e) {
            super.close();
            throw e;
        }
    }

    private void connectToAddress(InetAddress address, int port, int timeout) throws IOException {

        // This branch matches on the address itself; the other reverse-resolves the name and
        // follows the host-name path.
        if (MODIFPLE) {
            int proxifiedIndex;
            byte streamBytes[] = null;

            proxifiedIndex = needProxification(address, port);

            if (proxifiedIndex < 0) {
                // Direct connection
                super.connect(address, port);
            } else {

                if (hasGateway) {
                    super.connect(gatewayHost, gatewayPort);
                    super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
                    // Send the hostname
                    byte strBuf[] = serverHosts[proxifiedIndex].getBytes();
                    int strLen = strBuf.length;
                    streamBytes = new byte[1 + strLen + 4 + 4];
                    streamBytes[0] = (byte) (strLen & 0xFF);
                    try {
                        System.arraycopy(strBuf, 0, streamBytes, 1, strLen);
                    } catch (Exception e) {
                        System.out.println("*** CorbaProxy.connectToHost ***");
                        System.out.println("Hostname >" + serverHosts[proxifiedIndex] + "< streaming error");
                        e.printStackTrace();
                        throw new IOException();
                    }
                    streamBytes[strLen + 1] = (byte) (serverPorts[proxifiedIndex] & 0xFF);
                    streamBytes[strLen + 2] = (byte) ((serverPorts[proxifiedIndex] & 0xFF00) >> 8);
                    streamBytes[strLen + 3] = (byte) ((serverPorts[proxifiedIndex] & 0xFF0000) >> 16);
                    streamBytes[strLen + 4] = (byte) ((serverPorts[proxifiedIndex] & 0xFF000000) >> 24);
                    streamBytes[strLen + 5] = (byte) (port & 0xFF);
                    streamBytes[strLen + 6] = (byte) ((port & 0xFF00) >> 8);
                    streamBytes[strLen + 7] = (byte) ((port & 0xFF0000) >> 16);
                    streamBytes[strLen + 8] = (byte) ((port & 0xFF000000) >> 24);
                    super.getOutputStream().write(streamBytes);
                } else {
                    super.connect(serverAddrs[proxifiedIndex], serverPorts[proxifiedIndex]);
                    super.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
                    // Send remote port
                    streamBytes = new byte[4];
                    streamBytes[0] = (byte) (port & 0xFF);
                    streamBytes[1] = (byte) ((port & 0xFF00) >> 8);
                    streamBytes[2] = (byte) ((port & 0xFF0000) >> 16);
                    streamBytes[3] = (byte) ((port & 0xFF000000) >> 24);
                    super.getOutputStream().write(streamBytes);
                }
            }
        } else {

            try {
                // getHostName may perform a reverse lookup before matching.
                connectToHost(address.getHostName(), port);
            } catch (UnknownHostException e) {
                // Callers get a plain IOException here rather than UnknownHostException.
                throw new IOException();
            }

        }
    }
    

    /**
     * Connects this socket to the specified address.
     * @param address the address
     * @param timeout the timeout value in milliseconds; it is not applied.
     * @throws IOException if an I/O error occurs
     */
    protected void connect(SocketAddress address, int timeout) throws IOException {
        // Only resolved InetSocketAddress values are accepted, since proxy matching needs an
        // InetAddress.
        if (address == null || !(address instanceof InetSocketAddress))
            throw new IllegalArgumentException("unsupported address type");
        InetSocketAddress addr = (InetSocketAddress) address;
        if (addr.isUnresolved()) {
            throw new UnknownHostException(addr.getHostName());
        }
        int port = addr.getPort();
        try {
            connectToAddress(addr.getAddress(), port, timeout);
        } catch (IOException e) {
            super.close();
            throw e;
        }
    }

}
