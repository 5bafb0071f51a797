/*
 * Roles a node can hold, including NONE for no role.
 */
package IxriLix.Data.Starfish.Client;

public enum NodeRoles
{
	NONE,
	
	MASTER,
	
	SLAVE
}
