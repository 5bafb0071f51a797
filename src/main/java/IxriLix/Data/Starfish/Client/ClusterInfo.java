/*
 * Describes a cluster by id, name, weight and status, and compares these field by field so the
 * object can be used as a hash map key.
 */
package IxriLix.Data.Starfish.Client;

import java.util.Objects;

public class ClusterInfo
{
	/**
	 * The cluster identity.
	 */
	public int id;
	
	/**
	 * The cluster name.
	 */
	public String name;
	
	/**
	 * The weight of cluster.
	 */
	public int weight;
	
	/**
	 * The status of cluster.
	 */
	public NodeStatus status;
	
	public boolean equals(Object obj)
	{
		if (obj == null) return false;
		
		ClusterInfo clusterInfo = (ClusterInfo)obj;
		if (clusterInfo.id == this.id &&
			Objects.equals(clusterInfo.name, this.name) &&
			clusterInfo.weight == this.weight &&
			clusterInfo.status == this.status) return true;
		
		return false;
	}
	
	/**
	 * Status is left out of the hash, so objects that are equal still hash alike.
	 */
	public int hashCode()
	{
		return String.valueOf(id).concat(String.valueOf(name)).concat(String.valueOf(weight)).hashCode();
	}
}
