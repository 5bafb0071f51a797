/*
 * Connection states, each carrying a distinct bit-flag value; CLOSED is zero.
 */
package IxriLix.Data.Starfish.Client;

public enum ConnectionState
{
	CLOSED(0),
	
	OPENED(1<<0),
	
	CONNECTING(1<<1),
	
	BROKEN(1<<2);
	
	int state;
	
	ConnectionState(int state)
	{
		this.state = state;
	}
}
