/*
 * Implements a key-value client that tracks a connection state, sends each key to a database proxy
 * chosen by a ClusterRouter, and recovers from failures in the background. open derives a session
 * id from the database and table names and builds a routing table of one cluster, one node and
 * 65536 chunks. It then marks the connection OPENED and proves it with a write-read-delete round
 * trip in isHealthy. Every data call runs reconnect first; on a broken status or exception it
 * calls processConnectProblem, which sets BROKEN and starts a thread that rebuilds the router
 * every 500 ms until a test write succeeds.
 */
package IxriLix.Data.Starfish.Client;

import IxriLix.Data.Starfish.Core.GetOperationInfo;
import IxriLix.Data.Starfish.Core.IClient;
import IxriLix.Data.Starfish.Core.IDatabase;
import IxriLix.Data.Starfish.Core.OperationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StarfishClient implements IClient {

	private String connectionString;
	private ConnectionInfo connectionInfo;
	/**
	 * Moves CLOSED to CONNECTING in open, to OPENED or BROKEN in connectToServer, to BROKEN in
	 * processConnectProblem, back to OPENED in the recovery worker, and to CLOSED in close; data
	 * calls act only while it is OPENED.
	 */
	private ConnectionState connectionState = ConnectionState.CLOSED;
	private ClusterRouter clusterRouter;
	private UUID sessionId;
	/**
	 * Guards only the one-time building of clusterTable and chunkTable in buildConnectionInfo.
	 */
	private Object globalSyncObj = new Object();
	private Map<ClusterInfo, NodeInfo> clusterTable;
	private List<ChunkInfo> chunkTable;
	/**
	 * Guards state changes and the check-and-set of isInProcessingConnectProblem, so only the
	 * first failure reporter starts a recovery thread.
	 */
	private Object syncObj = new Object();
	private boolean isDisposed;
	private boolean isInProcessingConnectProblem;
	/**
	 * Written under syncObj by processConnectProblem and read by the worker thread to decide
	 * whether the chunk table must be rebuilt.
	 */
	private OperationStatus problemStatus;

	private Thread processConnectProblemThread;

	public StarfishClient() {
	}

	public StarfishClient(String connectionString) throws Exception {
		this.setConnectionString(connectionString);
	}

	/**
	 * After dispose this and every other public method except dispose throw an Exception whose
	 * message is just the class name.
	 */
	@Override
	public String getConnectionString() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		return connectionString;
	}

	@Override
	public String setConnectionString(String connectionString) throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		this.connectionString = connectionString;
		// connectionInfo stays null until a string is set here, which is why the timeout, database
		// and table getters check for null.
		this.connectionInfo = ConnectionInfo.Parse(this.connectionString);
		return connectionString;
	}
	@Override
	public int getConnectionTimeout() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		if (connectionInfo == null)
			throw new Exception("connection string is not setting.");
		return connectionInfo.connectionTimeout;
	}

	@Override
	public int getCommandTimeout() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		if (connectionInfo == null)
			throw new Exception("connection string is not setting.");
		return connectionInfo.commandTimeout;
	}

	@Override
	public String getDatabase() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		if (connectionInfo == null)
			throw new Exception("connection string is not setting.");
		return connectionInfo.database;
	}

	@Override
	public String getTable() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		if (connectionInfo == null)
			throw new Exception("connection string is not setting.");
		return connectionInfo.table;
	}

	@Override
	public long getRecordCount() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		if (connectionState == ConnectionState.BROKEN) {
			throw new Exception("connection broken.");
		} else if (connectionState != ConnectionState.OPENED) {
			throw new Exception("the database is not open.");
		} else {
			try {
				// Any failure from the health check or from a single proxy aborts the whole sum,
				// flags recovery with UNKNOW and rethrows, so no partial count is returned.
				this.reconnect();
				long totalRecordCount = 0;
				List<IDatabase> allDatabaseProxies = clusterRouter
						.getAllDatabaseProxies();
				for (IDatabase databaseProxy : allDatabaseProxies) {
					totalRecordCount += databaseProxy.getRecordCount(sessionId);
				}
				return totalRecordCount;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.UNKNOW);
				ex.printStackTrace();
				throw new Exception("connection broken.", ex);
			}
		}
	}

	@Override
	public ConnectionState getState() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		return connectionState;
	}

	@Override
	public boolean isHealthy() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		// Unlike the data methods, a BROKEN connection answers false instead of an error, while
		// CLOSED or CONNECTING throws.
		if (connectionState == ConnectionState.BROKEN) {
			return false;
		} else if (connectionState == ConnectionState.OPENED) {
			try {
				reconnect();

				// Random UUID suffixes make the probe key and values distinct on each call, so a
				// stale value left by an earlier probe cannot pass the compare.
				byte[] key = new StringBuilder("testKey_").append(
						UUID.randomUUID().toString()).toString().getBytes();
				byte[] expectedValue = new StringBuilder("testValue_").append(
						UUID.randomUUID().toString()).toString().getBytes();

				OperationStatus status = set(key, expectedValue);
				if (status != OperationStatus.SUCCESS)
					return false;

				GetOperationInfo getInfo = get(key);
				if (getInfo.status != OperationStatus.SUCCESS) {
					processConnectProblem(getInfo.status);
					return false;
				}

				if (!compare(expectedValue, getInfo.value))
					return false;

				// A second, different value checks that an overwrite is visible too, not just a
				// first insert.
				expectedValue = new StringBuilder("testValue_").append(
						UUID.randomUUID().toString()).toString().getBytes();
				status = set(key, expectedValue);
				if (status != OperationStatus.SUCCESS)
					return false;

				getInfo = get(key);
				if (getInfo.status != OperationStatus.SUCCESS) {
					processConnectProblem(getInfo.status);
					return false;
				}

				if (!compare(expectedValue, getInfo.value))
					return false;

				status = delete(key);
				if (status != OperationStatus.SUCCESS) {
					processConnectProblem(status);
					return false;
				}
				getInfo.value = null;
				// after the delete, a missing key is the expected result
				if ((getInfo = get(key)).status == OperationStatus.KEY_NOT_FOUND) {
					if (getInfo.value == null) {
						return true;
					}
				} else if (getInfo.status != OperationStatus.SUCCESS) {
					processConnectProblem(getInfo.status);
				}

				return false;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				return false;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	@Override
	public void open() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		// Only OPENED is rejected, so open may be retried from CLOSED, CONNECTING or BROKEN.
		synchronized (syncObj) {
			if (connectionState == ConnectionState.OPENED)
				throw new Exception("connection already opend.");

			connectionState = ConnectionState.CONNECTING;
		}
		// connectToServer sets OPENED before the probe runs, because isHealthy throws unless the
		// state is OPENED.
		this.connectToServer();
		if (!isHealthy()) {
			throw new Exception("open connection failed.");
		}
	}

	@Override
	public void close() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		// Interrupting the recovery thread breaks its 500 ms sleep, so it stops instead of setting
		// OPENED again after the close; errors here are printed and swallowed, so close does not
		// throw once past the disposed check.
		synchronized (syncObj) {
			try {
				if (processConnectProblemThread != null
						&& processConnectProblemThread.isAlive()) {
					processConnectProblemThread.interrupt();
					processConnectProblemThread = null;
				}
				if (connectionState != ConnectionState.CLOSED) {
					clusterRouter.dispose();
					connectionState = ConnectionState.CLOSED;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public OperationStatus switchTable(String database, String table)
			throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		if (connectionState == ConnectionState.BROKEN) {
			return OperationStatus.CONNECT_BROKEN;
		} else if (connectionState == ConnectionState.OPENED) {
			try {
				this.reconnect();
				// The new names are written into connectionInfo itself, so getDatabase and
				// getTable report them afterwards, and doLogin must run before buildConnectionInfo
				// because the new router is built with the new session id.
				connectionInfo.database = database;
				connectionInfo.table = table;
				doLogin();
				buildConnectionInfo();
				return OperationStatus.SUCCESS;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				return OperationStatus.CONNECT_BROKEN;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	@Override
	public OperationStatus set(byte[] key, byte[] value) throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		if (connectionState == ConnectionState.BROKEN) {
			return OperationStatus.CONNECT_BROKEN;
		} else if (connectionState == ConnectionState.OPENED) {
			// A null key or value is reported as CLIENT_ERROR without touching the router.
			if (key == null || value == null)
				return OperationStatus.CLIENT_ERROR;
			try {
				this.reconnect();
				OperationStatus status = clusterRouter.getDatabaseProxy(key)
						.set(sessionId, key, value);
				if (status == OperationStatus.CONNECT_BROKEN)
					processConnectProblem(status);
				return status;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				return OperationStatus.CONNECT_BROKEN;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	@Override
	public OperationStatus set(byte[] key, byte[] value,
			long expireTimeInSeconds) throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		if (connectionState == ConnectionState.BROKEN) {
			return OperationStatus.CONNECT_BROKEN;
		} else if (connectionState == ConnectionState.OPENED) {
			if (key == null || value == null)
				return OperationStatus.CLIENT_ERROR;
			try {
				this.reconnect();
				// Packs the lifetime into a unit flag and a value below 0x4000 (16384): flag 0
				// seconds, 1 minutes, 2 hours, 3 days, using integer division each step. For
				// example 100000 seconds is at least 16384, so it becomes 1666 minutes with flag
				// 1; a lifetime of 16384 days or more returns EXPIRE_TIME_OVERFLOW. A negative
				// input divides to zero or below and is sent unchanged with flag 0.
				int expireTimeFlag = 0;
				long expireTimeValue = expireTimeInSeconds;
				if (expireTimeValue / 0x4000 > 0) {
					expireTimeFlag++;
					expireTimeValue = expireTimeValue / 60;
					if (expireTimeValue / 0x4000 > 0) {
						expireTimeFlag++;
						expireTimeValue = expireTimeValue / 60;
						if (expireTimeValue / 0x4000 > 0) {
							expireTimeFlag++;
							expireTimeValue = expireTimeValue / 24;
							if (expireTimeValue / 0x4000 > 0) {
								return OperationStatus.EXPIRE_TIME_OVERFLOW;
							}
						}
					}
				}
				OperationStatus status = clusterRouter.getDatabaseProxy(key)
						.set(sessionId, key, value, expireTimeFlag,
								(int) expireTimeValue);
				if (status == OperationStatus.CONNECT_BROKEN)
					processConnectProblem(status);
				return status;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				return OperationStatus.CONNECT_BROKEN;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	@Override
	public GetOperationInfo get(byte[] key) throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());
		GetOperationInfo getInfo = new GetOperationInfo();
		// Unlike set and delete, get reports every outcome through the returned GetOperationInfo's
		// status, never as a bare status.
		if (connectionState == ConnectionState.BROKEN) {
			getInfo.status = OperationStatus.CONNECT_BROKEN;
			return getInfo;
		} else if (connectionState == ConnectionState.OPENED) {
			if (key == null) {
				getInfo.status = OperationStatus.CLIENT_ERROR;
				return getInfo;
			}
			try {
				this.reconnect();
				getInfo = clusterRouter.getDatabaseProxy(key).get(sessionId,
						key);
				if (getInfo.status == OperationStatus.CONNECT_BROKEN)
					processConnectProblem(getInfo.status);
				return getInfo;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				getInfo.status = OperationStatus.CONNECT_BROKEN;
				return getInfo;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	@Override
	public OperationStatus delete(byte[] key) throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		if (connectionState == ConnectionState.BROKEN) {
			return OperationStatus.CONNECT_BROKEN;
		} else if (connectionState == ConnectionState.OPENED) {
			try {
				this.reconnect();
				OperationStatus status = clusterRouter.getDatabaseProxy(key)
						.delete(sessionId, key);
				if (status == OperationStatus.CONNECT_BROKEN)
					processConnectProblem(status);
				return status;
			} catch (Exception ex) {
				this.processConnectProblem(OperationStatus.CONNECT_BROKEN);
				ex.printStackTrace();
				return OperationStatus.CONNECT_BROKEN;
			}
		} else {
			throw new Exception("the database is not open.");
		}
	}

	private void connectToServer() throws Exception {
		if (isDisposed)
			throw new Exception(StarfishClient.class.getSimpleName());

		try {
			doLogin();
			buildConnectionInfo();
			synchronized (syncObj) {
				connectionState = ConnectionState.OPENED;
			}
		} catch (Exception ex) {
			synchronized (syncObj) {
				connectionState = ConnectionState.BROKEN;
			}
			throw new Exception("open connection failed.", ex);
		}
	}

	private void doLogin() {
		// nameUUIDFromBytes gives a name-based UUID, so the same database and table always yield
		// the same session id; getBytes uses the platform default charset.
		sessionId = UUID.nameUUIDFromBytes(connectionInfo.database.concat(";")
				.concat(connectionInfo.table).getBytes());
	}

	private void buildConnectionInfo() throws Exception {
		// The previous router is disposed before a new one replaces it, both on switchTable and on
		// each recovery attempt.
		if (clusterRouter != null) {
			clusterRouter.dispose();
		}
		synchronized (globalSyncObj) {
			// The tables are built once per client and reused by later rebuilds unless the worker
			// clears chunkTable, in which case both are rebuilt.
			if (clusterTable == null || chunkTable == null) {
				int totalChunk = 0x00010000;
				int rangeSpace = Integer.MAX_VALUE;
				// ceil(2147483647 / 65536.0) is 32768, so chunk 0 covers 0 to 32767 and chunk 1
				// covers 32768 to 65535. For the last chunk, 65535, the start is 2147450880 and
				// 32768 * 65536 wraps to Integer.MIN_VALUE, so subtracting one wraps back and the
				// end is 2147483647.
				int chunkSize = (int) Math.ceil(rangeSpace / (double) totalChunk);

				ClusterInfo clusterInfo = new ClusterInfo();
				clusterInfo.id = 0;
				clusterInfo.name = "cluster1";
				clusterInfo.status = NodeStatus.ON;
				clusterInfo.weight = 1;

				NodeInfo nodeInfo = new NodeInfo();
				nodeInfo.id = 0;
				nodeInfo.clusterId = 0;
				nodeInfo.name = "node1";
				nodeInfo.role = NodeRoles.MASTER;
				nodeInfo.status = NodeStatus.ON;
				nodeInfo.address = connectionInfo.server;
				// The node port is one below the port given in the connection string.
				nodeInfo.port = connectionInfo.port - 1;
				clusterTable = new HashMap<ClusterInfo, NodeInfo>();
				clusterTable.put(clusterInfo, nodeInfo);

				chunkTable = new ArrayList<ChunkInfo>();
				for (int chunkId = 0; chunkId < totalChunk; chunkId++) {
					ChunkInfo chunkInfo = new ChunkInfo();
					chunkInfo.clusterId = 0;
					chunkInfo.id = chunkId;
					chunkInfo.status = ChunkStatus.ON;
					chunkInfo.startRange = chunkSize * chunkId;
					chunkInfo.endRange = chunkSize * (chunkId + 1) - 1;
					chunkTable.add(chunkInfo);
				}
			}
		}
		clusterRouter = new ClusterRouter(clusterTable, chunkTable,
				connectionInfo, sessionId);
	}

	private void processConnectProblem(OperationStatus status) {
		synchronized (syncObj) {
			// Later reports while a recovery is running are dropped, including their status; the
			// flag is cleared only in the worker's finally block.
			if (isInProcessingConnectProblem)
				return;
			isInProcessingConnectProblem = true;
			connectionState = ConnectionState.BROKEN;
			problemStatus = status;
		}

		processConnectProblemThread = new Thread() {
			@Override
			public void run() {
				try {
					processConnectProblemWorker();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		processConnectProblemThread.start();
	}

	private void processConnectProblemWorker() throws InterruptedException {
		try {
			// A ROUTER_TABLE_ERROR drops the chunk table so buildConnectionInfo rebuilds the
			// routing tables rather than reusing them.
			if (problemStatus == OperationStatus.ROUTER_TABLE_ERROR) {
				chunkTable = null;
			}
			while (true) {
				try {
					buildConnectionInfo();
					if (!doConnectTest())
						throw new Exception("connect test failed.");
					synchronized (syncObj) {
						connectionState = ConnectionState.OPENED;
						return;
					}
				} catch (Exception ex) {
					// Any failed build or test is retried every 500 ms without limit; an interrupt
					// from close ends the loop through InterruptedException, which run prints.
					Thread.sleep(500);
				}
			}
		} finally {
			isInProcessingConnectProblem = false;
		}
	}

	private boolean doConnectTest() {
		try {
			byte[] key = new byte[8];
			byte[] value = new byte[8];
			// Writes freshly allocated 8-byte arrays with flag 0 and value 60, which under the
			// encoding in the timed set means a 60-second lifetime.
			OperationStatus status = clusterRouter.getDatabaseProxy(key).set(
					sessionId, key, value, 0, 60);
			if (status == OperationStatus.SUCCESS) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	private void reconnect() throws Exception {
		// Every data method calls this first, and any exception it throws is treated like a failed
		// operation and starts recovery.
		clusterRouter.checkConnectionsHealth();
	}

	private boolean compare(byte[] expectedValue, byte[] actualValue) {
		// Two null arrays count as equal and one null array as unequal; otherwise lengths and then
		// each byte must match.
		if (expectedValue == null && actualValue == null)
			return true;

		if (expectedValue == null | actualValue == null)
			return false;

		if (expectedValue.length != actualValue.length)
			return false;

		for (int i = 0; i < expectedValue.length; i++) {
			if (expectedValue[i] != actualValue[i])
				return false;
		}
		return true;
	}

	@Override
	public void dispose() throws Exception {
		// A second dispose does nothing; the first closes an open connection before marking the
		// client disposed, so close does not throw on the disposed flag.
		if (!isDisposed) {
			if (connectionState != ConnectionState.CLOSED)
				this.close();
			isDisposed = true;
		}
	}

}
