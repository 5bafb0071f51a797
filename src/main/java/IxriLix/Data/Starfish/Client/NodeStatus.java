package IxriLix.Data.Starfish.Client;

/**
 * Reported state of a node or cluster.
 */
public enum NodeStatus
{
	/** Online status */
	ON,
	
	/** Shutdown status */
	OFF,
	
	/** Failed status */
	FAILED
}
