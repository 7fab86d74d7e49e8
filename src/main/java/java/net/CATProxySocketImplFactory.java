/*
 * Hands out client socket implementations that route connections to configured hosts through a
 * proxy.
 */
package java.net;

public class CATProxySocketImplFactory implements SocketImplFactory {
	public SocketImpl createSocketImpl()
	{
		// Each call returns a new client-side instance; proxy settings are static and read once.
		return new CATProxyPlainSocketImpl();
	}
}
