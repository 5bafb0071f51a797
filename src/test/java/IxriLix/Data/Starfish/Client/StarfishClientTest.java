/*
 * Runs StarfishClient over real sockets against StarfishServer instances on 127.0.0.1. One server
 * on SERVER_PORT is shared by most tests, and each test uses its own table so records don't mix.
 * disposeClient releases whatever client a test left in the field. The tests cover open and close
 * state, set, get and delete status codes, expire times, record counts and table switching. They
 * also cover recovery after the connection breaks: the client goes BROKEN and reconnects by itself
 * once a server listens again.
 */
package IxriLix.Data.Starfish.Client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import IxriLix.Data.Starfish.Client.Socket.StarfishServer;
import IxriLix.Data.Starfish.Core.OperationStatus;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs against the Starfish server stand-in from stubs/.
 */
public class StarfishClientTest {

	/**
	 * The port the shared server listens on. Tests that stop their server use SERVER_PORT + 100
	 * and + 200, so the shared one keeps running.
	 */
	private static final int SERVER_PORT = 18777;
	private static StarfishServer server;
	/**
	 * Each test sets this field so that disposeClient can release the client after it.
	 */
	private StarfishClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StarfishServer(SERVER_PORT);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@After
	public void disposeClient() throws Exception {
		if (client != null)
			client.dispose();
	}

	/**
	 * Builds an unopened client for test_db and the given table with a 5000 ms command timeout;
	 * for example, serverPort 18777 gives port=17778.
	 */
	private static StarfishClient newClient(int serverPort, String table) throws Exception {
		// the client reaches the server on its port setting + 999
		return new StarfishClient("server=127.0.0.1;port=" + (serverPort - 999)
				+ ";username=u;password=p;database=test_db;table=" + table + ";command timeout=5000");
	}

	/**
	 * Also stores the client in the field, so it is disposed after the test.
	 */
	private StarfishClient open(String table) throws Exception {
		client = newClient(SERVER_PORT, table);
		client.open();
		return client;
	}

	@Test
	public void openAndCloseSetTheState() throws Exception {
		client = newClient(SERVER_PORT, "state");
		// Before open, an operation throws rather than returning a status.
		assertThrows(Exception.class, () -> client.get("k".getBytes()));
		client.open();
		assertEquals(ConnectionState.OPENED, client.getState());
		assertThrows(Exception.class, client::open);
		client.close();
		assertEquals(ConnectionState.CLOSED, client.getState());
	}

	@Test
	public void setAndGetRoundTrip() throws Exception {
		open("set_get");
		// A value of 3 MiB + 7 bytes (3,145,735) checks that a large, odd-sized value comes back
		// byte for byte; seed 1 keeps the content the same on every run.
		byte[] largeValue = new byte[3 * 1024 * 1024 + 7];
		new Random(1).nextBytes(largeValue);
		assertEquals(OperationStatus.SUCCESS, client.set("k1".getBytes(), "v1".getBytes()));
		assertEquals(OperationStatus.SUCCESS, client.set("k2".getBytes(), largeValue));
		assertArrayEquals("v1".getBytes(), client.get("k1".getBytes()).value);
		assertArrayEquals(largeValue, client.get("k2".getBytes()).value);

		// A null key gives CLIENT_ERROR instead of an exception, for both set and get.
		assertEquals(OperationStatus.CLIENT_ERROR, client.set(null, "v".getBytes()));
		assertEquals(OperationStatus.CLIENT_ERROR, client.get(null).status);
	}

	@Test
	public void setWithExpireTime() throws Exception {
		open("expire");
		// Expire time 1 must lapse within the 1100 ms sleep below, while 100000000 must not.
		assertEquals(OperationStatus.SUCCESS, client.set("short".getBytes(), "v".getBytes(), 1));
		assertEquals(OperationStatus.SUCCESS, client.set("long".getBytes(), "v".getBytes(), 100000000));
		assertEquals(OperationStatus.SUCCESS, client.get("short".getBytes()).status);
		Thread.sleep(1100);
		assertEquals(OperationStatus.KEY_NOT_FOUND, client.get("short".getBytes()).status);
		assertEquals(OperationStatus.SUCCESS, client.get("long".getBytes()).status);
		// Only the live key counts; the expired one is left out.
		assertEquals(1, client.getRecordCount());

		// 2000000000 is out of range and gives EXPIRE_TIME_OVERFLOW, while 100000000 above was
		// still accepted.
		assertEquals(OperationStatus.EXPIRE_TIME_OVERFLOW, client.set("k".getBytes(), "v".getBytes(), 2000000000L));
	}

	@Test
	public void deleteRemovesTheKey() throws Exception {
		open("delete");
		client.set("k".getBytes(), "v".getBytes());
		assertEquals(OperationStatus.SUCCESS, client.delete("k".getBytes()));
		assertEquals(OperationStatus.KEY_NOT_FOUND, client.get("k".getBytes()).status);
		// A missing key gives a null value alongside KEY_NOT_FOUND.
		assertNull(client.get("k".getBytes()).value);
		// Deleting an absent key reports KEY_NOT_FOUND, not success.
		assertEquals(OperationStatus.KEY_NOT_FOUND, client.delete("k".getBytes()));
	}

	@Test
	public void getRecordCountCountsTheTable() throws Exception {
		open("count");
		for (int i = 0; i < 3; i++)
			client.set(("k" + i).getBytes(), "v".getBytes());
		assertEquals(3, client.getRecordCount());
	}

	@Test
	public void isHealthyAgainstRunningServer() throws Exception {
		assertTrue(open("health").isHealthy());
	}

	@Test
	public void switchTableActsOnTheOtherTable() throws Exception {
		open("table_a");
		client.set("a".getBytes(), "v".getBytes());
		// A second client on table_b must not see the key written to table_a, so records are kept
		// per table.
		StarfishClient otherClient = newClient(SERVER_PORT, "table_b");
		otherClient.open();
		assertEquals(OperationStatus.KEY_NOT_FOUND, otherClient.get("a".getBytes()).status);
		otherClient.dispose();

		// switchTable changes database and table on the already open client, and the getters
		// report the new names.
		assertEquals(OperationStatus.SUCCESS, client.switchTable("other_db", "table_b"));
		assertEquals("other_db", client.getDatabase());
		assertEquals("table_b", client.getTable());
		assertEquals(OperationStatus.KEY_NOT_FOUND, client.get("a".getBytes()).status);
		client.set("b".getBytes(), "v".getBytes());
		// The count is 1 although table_a holds a key, so the record count is per table.
		assertEquals(1, client.getRecordCount());
		assertEquals(OperationStatus.SUCCESS, client.get("b".getBytes()).status);

		// Switching back finds "a" again, so switching keeps the earlier table's records.
		client.switchTable("test_db", "table_a");
		assertEquals(OperationStatus.SUCCESS, client.get("a".getBytes()).status);
	}

	/**
	 * Opens a client against a server of its own on the given port, then stops that server, so the
	 * first set afterwards meets the dropped connection and returns CONNECT_BROKEN.
	 */
	private void openThenStopTheServer(int port, String table) throws Exception {
		StarfishServer droppingServer = new StarfishServer(port);
		client = newClient(port, table);
		client.open();
		droppingServer.stop();
		assertEquals(OperationStatus.CONNECT_BROKEN, client.set("k".getBytes(), "v".getBytes()));
	}

	@Test
	public void recoversWhenTheServerComesBack() throws Exception {
		int port = SERVER_PORT + 100;
		openThenStopTheServer(port, "recovery");
		// That failed set leaves the client BROKEN.
		assertEquals(ConnectionState.BROKEN, client.getState());

		StarfishServer droppingServer = new StarfishServer(port);
		try {
			// Polls for up to 10 s (100 × 100 ms) while a new server listens on the same port;
			// open is never called, so reconnecting is the client's own work.
			for (int i = 0; i < 100 && client.getState() != ConnectionState.OPENED; i++)
				Thread.sleep(100);
			assertEquals(ConnectionState.OPENED, client.getState());
			assertEquals(OperationStatus.SUCCESS, client.set("k".getBytes(), "v".getBytes()));
			assertArrayEquals("v".getBytes(), client.get("k".getBytes()).value);
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			droppingServer.stop();
		}
	}

	@Test
	public void recoversFromARouterTableError() throws Exception {
		open("router_table");
		// processConnectProblem is private, so it is called through reflection to feed the client
		// ROUTER_TABLE_ERROR. The client must treat that as a broken connection and recover
		// against the still running shared server.
		Method processConnectProblem = StarfishClient.class.getDeclaredMethod("processConnectProblem", OperationStatus.class);
		processConnectProblem.setAccessible(true);
		processConnectProblem.invoke(client, OperationStatus.ROUTER_TABLE_ERROR);
		assertEquals(ConnectionState.BROKEN, client.getState());
		// Same 10 s poll for the client to reopen by itself.
		for (int i = 0; i < 100 && client.getState() != ConnectionState.OPENED; i++)
			Thread.sleep(100);
		assertEquals(OperationStatus.SUCCESS, client.set("k".getBytes(), "v".getBytes()));
	}

	@Test
	public void disposeWhileBrokenStopsTheRecovery() throws Exception {
		int port = SERVER_PORT + 200;
		openThenStopTheServer(port, "dispose");
		client.dispose();
		Thread.sleep(500); // a try that was under way when the client was disposed

		// After dispose, nothing may connect to the dropped server's port within 1.5 s; an
		// accepted connection means the client kept retrying.
		try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(1500);
			listener.accept().close();
			fail("a disposed client connected again");
		} catch (SocketTimeoutException expected) {
		}
	}
}
