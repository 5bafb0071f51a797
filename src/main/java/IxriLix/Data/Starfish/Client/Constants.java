/*
 * Default port and timeouts, used when a connection string leaves them out.
 */
package IxriLix.Data.Starfish.Client;

public class Constants
{
	public static final int DEFAULT_SERVICE_PORT = 7778;
	
	public static final int DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS = 300;
	
	public static final int DEFAULT_SOCKET_SEND_TIMEOUT_IN_MILLISECONDS = 500;
}
