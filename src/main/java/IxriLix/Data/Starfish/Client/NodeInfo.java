package IxriLix.Data.Starfish.Client;

import java.util.Objects;

/**
 * One remote node of a cluster; ClusterRouter connects to its address and port.
 */
public class NodeInfo
{
	/**
	 * The identity of remote node.
	 */
	public int id;
	
	/**
	 * The node name.
	 */
	public String name;
	
	/**
	 * The remote node ip address.
	 */
	public String address;
	
	/**
	 * The remote node service port.
	 */
	public int port;
	
	/**
	 * The cluster identity which this node belongs.
	 */
	public int clusterId;
	
	/**
	 * The node role.
	 */
	public NodeRoles role;
	
	/**
	 * The node status.
	 */
	public NodeStatus status;
	
	/**
	 * Identity and location decide equality; role and status are ignored.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		
		if (obj.getClass() != getClass()) return false;
		
		NodeInfo o = (NodeInfo)obj;
		
		if (this.id == o.id
			&& Objects.equals(this.name, o.name)
			&& Objects.equals(this.address, o.address)
			&& this.port == o.port
			&& this.clusterId == o.clusterId)
			
			return true;
		else
			return false;
	}
	
	/**
	 * Built from the same fields as equals, except that status and role do not take part.
	 */
	public int hashCode()
	{
		return String.valueOf(id).concat(String.valueOf(name)).concat(String.valueOf(port)).concat(String.valueOf(address)).concat(String.valueOf(clusterId)).hashCode();
	}
}
