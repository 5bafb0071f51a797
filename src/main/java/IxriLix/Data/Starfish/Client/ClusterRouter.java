/*
 * Routes a byte key to a database proxy, one per thread, for the cluster that owns the key. The
 * constructor flattens the cluster and chunk tables into maps keyed by id. getDatabaseProxy hashes
 * the key to a chunk and the chunk to a cluster, then asks internalGetDatabaseProxy for that
 * cluster's proxy for the calling thread, which creates it on first use. checkConnectionsHealth
 * and dispose walk the same pools while holding each pool's lock.
 */
package IxriLix.Data.Starfish.Client;

import IxriLix.Data.Starfish.Client.Socket.DatabaseSocketProxy;
import IxriLix.Data.Starfish.Client.Util.MurMurHash2;
import IxriLix.Data.Starfish.Core.IDatabase;
import IxriLix.Data.Starfish.Core.IDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterRouter implements IDisposable
{
	// cluster id --> thread id --> database proxy
	private Map<Integer, Map<Integer, IDatabase>> clusterDatabaseProxies;
	
	// chunk id --> cluster id
	private Map<Integer, Integer> chunkToClusterMapping;
	
	// cluster id --> node info
	private Map<Integer, NodeInfo> clusterNodeConnectionInfos;
	
	private ConnectionInfo connectionInfo;
	
	private UUID sessionId;
	
	public ClusterRouter(Map<ClusterInfo, NodeInfo> clusterTable, List<ChunkInfo> chunkTable, ConnectionInfo connectionInfo, UUID sessionId)
	{
		this.sessionId = sessionId;
		this.connectionInfo = connectionInfo;
		
		chunkToClusterMapping = new HashMap<Integer, Integer>();
		for (ChunkInfo ckInfo : chunkTable)
		{
			chunkToClusterMapping.put(ckInfo.id, ckInfo.clusterId);
		}
		
		clusterNodeConnectionInfos = new HashMap<Integer, NodeInfo>();
		for (Entry<ClusterInfo, NodeInfo> kv : clusterTable.entrySet())
		{
			clusterNodeConnectionInfos.put(kv.getKey().id, kv.getValue());
		}
		
		// Every cluster in clusterTable gets an empty concurrent pool up front, and proxies are
		// opened only when first requested.
		clusterDatabaseProxies = new HashMap<Integer, Map<Integer, IDatabase>>();
		for (Entry<ClusterInfo, NodeInfo> kv : clusterTable.entrySet())
		{
			clusterDatabaseProxies.put(kv.getKey().id, new ConcurrentHashMap<Integer, IDatabase>());
		}
	}
	
	public IDatabase getDatabaseProxy(byte[] key) throws Exception
	{
		int hashCode = MurMurHash2.hash(key);
		
		// Chunk ids are expected to run from 0 to n-1 over the n mapped chunks. For example, with
		// 4 chunks a hash of 10 picks chunk 2; a chunk id that is not in the table raises the
		// exception below.
		int chunkId = hashCode % chunkToClusterMapping.size();
		
		if (!chunkToClusterMapping.containsKey(chunkId))
		{
			throw new Exception("the chunk #".concat(String.valueOf(chunkId)).concat(" cluster not exist."));
		}
		int clusterId = chunkToClusterMapping.get(chunkId);
		
		Map<Integer, IDatabase> clusterConnectionPool = clusterDatabaseProxies.get(clusterId);
		
		return internalGetDatabaseProxy(clusterId, clusterConnectionPool);
	}
	
	private IDatabase internalGetDatabaseProxy(int clusterId, Map<Integer, IDatabase> clusterConnectionPool) throws Exception
	{
		IDatabase databaseProxy;
		
		// Each thread gets its own proxy per cluster, keyed by its thread id narrowed to int.
		int threadId = (int)Thread.currentThread().getId();
		if (!clusterConnectionPool.containsKey(threadId))
		{
			// The check is repeated under the pool lock, the same lock that checkConnectionsHealth
			// and dispose take, so creating a proxy never overlaps their walks over this pool.
			synchronized (clusterConnectionPool)
			{
				if (!clusterConnectionPool.containsKey(threadId))
				{
					NodeInfo nodeInfo = clusterNodeConnectionInfos.get(clusterId);
					
					databaseProxy = new DatabaseSocketProxy(
						nodeInfo.address, nodeInfo.port, connectionInfo.commandTimeout, this.sessionId
					);
					
					clusterConnectionPool.put(threadId, databaseProxy);
				}
				else
				{
					databaseProxy = clusterConnectionPool.get(threadId);
				}
			}
		}
		else
		{
			databaseProxy = clusterConnectionPool.get(threadId);
		}
		
		return databaseProxy;
	}
	
	/**
	 * Returns one proxy per cluster for the calling thread, opening any that are missing, in the
	 * map's iteration order.
	 */
	public List<IDatabase> getAllDatabaseProxies() throws Exception
	{
		List<IDatabase> databaseProxies = new ArrayList<IDatabase>();
		
		for (Entry<Integer, Map<Integer, IDatabase>> clusterConnectionPool : clusterDatabaseProxies.entrySet())
		{
			databaseProxies.add(internalGetDatabaseProxy(clusterConnectionPool.getKey(), clusterConnectionPool.getValue()));
		}
		
		return databaseProxies;
	}

	/**
	 * Drops disconnected proxies, so that thread's next lookup opens a fresh one.
	 */
	public void checkConnectionsHealth() throws Exception
	{
		for (Map<Integer, IDatabase> clusterConnectionPool : clusterDatabaseProxies.values())
		{
			synchronized (clusterConnectionPool)
			{
				// Iterates over a copy of the entries, so removing from the pool inside the loop
				// is allowed.
				for (Entry<Integer, IDatabase> databaseProxy : new ArrayList<Entry<Integer, IDatabase>>(clusterConnectionPool.entrySet()))
				{
					if (!databaseProxy.getValue().isConnected())
					{
						if (databaseProxy.getValue() instanceof IDisposable)
						{
							((IDisposable)databaseProxy.getValue()).dispose();
						}
						
						clusterConnectionPool.remove(databaseProxy.getKey());
					}
				}
			}
		}
	}
	
	/**
	 * Disposes every proxy of every thread but leaves the pool entries in place.
	 */
	@Override
	public void dispose() throws Exception
	{
		for (Entry<Integer, Map<Integer, IDatabase>> connectionPool : clusterDatabaseProxies.entrySet())
		{
			synchronized (connectionPool.getValue())
			{
				for (Entry<Integer, IDatabase> connection : connectionPool.getValue().entrySet())
				{
					IDisposable obj = (IDisposable)connection.getValue();
					
					if (obj != null)
					{
						obj.dispose();
					}
				}
			}
		}
	}
}
