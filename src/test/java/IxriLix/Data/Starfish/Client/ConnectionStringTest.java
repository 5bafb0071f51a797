/*
 * Tests how StarfishClient reads its connection string: long key names and their short aliases
 * fill in database, table and timeouts, left-out timeouts fall back to defaults from Constants,
 * and bad strings throw with fixed messages.
 */
package IxriLix.Data.Starfish.Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConnectionStringTest {

	@Test
	public void longNamesAndAliasesGiveTheirValuesAndDefaults() throws Exception {
		String longNames = "server=127.0.0.1;port=7778;connection timeout=30;command timeout=5000;"
				+ "database=db1;table=tb1;username=u;password=p";
		StarfishClient client = new StarfishClient(longNames);
		assertEquals(longNames, client.getConnectionString());
		assertEquals(30, client.getConnectionTimeout());
		assertEquals(5000, client.getCommandTimeout());
		assertEquals("db1", client.getDatabase());
		assertEquals("tb1", client.getTable());

		// No timeouts here, so the 30 and 5000 from the first string must not carry over: setting
		// a new string reads it whole and resets whatever it leaves out.
		client.setConnectionString("data source=127.0.0.1;db=db2;tb=tb2;user id=u;pass=p");
		assertEquals(Constants.DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS, client.getConnectionTimeout());
		// The default for the command timeout is the socket send timeout constant.
		assertEquals(Constants.DEFAULT_SOCKET_SEND_TIMEOUT_IN_MILLISECONDS, client.getCommandTimeout());
		assertEquals("db2", client.getDatabase());
		assertEquals("tb2", client.getTable());

		// source and user are further aliases for server and username.
		client.setConnectionString("source=127.0.0.1;db=db3;tb=tb3;user=u;pass=p");
		assertEquals("tb3", client.getTable());
	}

	@Test
	public void invalidConnectionStringsThrowWithTheirMessage() {
		assertParseFails("port=7778;database=d;table=t;username=u;password=p",
				"invalid connection string, config item 'server' not find.");
		// An item without '=' breaks the key=value format.
		assertParseFails("server=127.0.0.1;database", "connection string format invalid.");
		// Item names match regardless of case, so server and Server count as a duplicate.
		assertParseFails("server=127.0.0.1;Server=127.0.0.2;database=d;table=t;username=u;password=p",
				"the config item 'server' already exist.");
		assertParseFails("", "connection string is not setting.");
	}

	@Test
	public void disposedClientThrows() throws Exception {
		StarfishClient client = new StarfishClient("server=127.0.0.1;db=d;tb=t;user=u;pass=p");
		client.dispose();
		assertThrows(Exception.class, client::getDatabase);
	}

	private static void assertParseFails(String connectionString, String message) {
		// Any Exception type passes, so only the message shows which check failed.
		Exception ex = assertThrows(Exception.class, () -> new StarfishClient(connectionString));
		assertEquals(message, ex.getMessage());
	}
}
