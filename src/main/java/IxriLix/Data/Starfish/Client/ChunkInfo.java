package IxriLix.Data.Starfish.Client;

/**
 * One chunk of the key space; ClusterRouter maps each chunk id to its clusterId, and key hashes
 * are reduced to a chunk id.
 */
public class ChunkInfo
{
	/**
	 * The identity of chunk.
	 */
	public int id;
	
	/**
	 * The cluster id which this chunk belongs.
	 */
	public int clusterId;
	
	/**
	 * The begin range of chunk.
	 */
	public int startRange;
	
	/**
	 * The end range of chunk.
	 */
	public int endRange;
	
	/**
	 * Whether the chunk is in service; routing does not read this field.
	 */
	public ChunkStatus status;
}
