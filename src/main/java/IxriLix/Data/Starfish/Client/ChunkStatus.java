package IxriLix.Data.Starfish.Client;

/**
 * Operational state of a single chunk.
 */
public enum ChunkStatus
{
	/**
	 * The chunk is operational.
	 */
	ON,
	
	/**
	 * The chunk is disabled.
	 */
	OFF
}
