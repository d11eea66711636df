package com.ralnoro.vfabrictcsvr.startup;

import java.io.Serializable;

/**
 * This class is used to group together a host name and a port number
 * in order to define a server. This allows server sets to be defined
 * and compared for use in server cluster configurations.
 * 
 * In order to contain a set of host ports in list, the class implements
 * the hashCode and equals methods. These methods will provide host names
 * in a fully qualified name domain as comparable to simplified unqualified
 * host names when they contain the same root data. For example, "hostname"
 * will be deemed equal to "hostname.company.com", and provide the same
 * hash code. The use of the unqualified name is preferred because there
 * is no guarantee that each server in cluster will provide the completely
 * qualified name of all other machines. This permits differences in
 * resolver functions.
 */
public class HostPortPair implements Serializable {

	private static final long serialVersionUID = -6353419945636543616L;

	private String host;
	private int port;
	
	public HostPortPair(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Return a hash code that can correctly compare machine names
	 * and host names as described in the class description
	 */
	@Override
	public int hashCode() {
		// Only the part before the first dot is hashed, lowercased, so "Node1:8080" and
		// "node1.example.com:8080" get the same hash, as equals requires.
		int h = port;
		if (host!=null) {
			int index = host.indexOf('.');
			if (index>=0) {
				h ^= host.substring(0, index).toLowerCase().hashCode();
			} else {
			   h ^= host.toLowerCase().hashCode();
			}
		}
		return h;
	}
	
	/**
	 * Enable the HostPortPair class to use the equals operator. The
	 * attributes in the host name are compared as described in the
	 * class description.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj==null) {
			return false;
		} else if (obj instanceof HostPortPair==false) {
			return false;
		} else {
			HostPortPair other = (HostPortPair)obj;
			if (port==other.getPort()) {
				String otherHost = other.getHost();
				boolean rc = false;
				// Two pairs with null hosts are equal when their ports agree; a null host never
				// equals a non-null one.
				if (host==null && otherHost==null) {
					rc = true;
				} else if (host==null || otherHost==null) {
					rc = false;
				} else {
					if (host.equalsIgnoreCase(otherHost)) {
						rc = true;
					} else {
						// Only one side is stripped to its short name, so two different qualified
						// names of the same short host never match each other.
						int index = host.indexOf(".");   // if there is a "." in our host
						if (index>-1) {
							String subHost = host.substring(0, index);
							if (subHost.equalsIgnoreCase(otherHost)) {
								rc = true;
							}
						} else {
							index = otherHost.indexOf(".");
							if (index>-1) {
								String subOtherHost = otherHost.substring(0, index);
								if (subOtherHost.equalsIgnoreCase(host)) {
									rc = true;
								}
							}
						}
					}
				}
				return rc;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns a host:port formatted string.
	 */
	@Override
	public String toString() {
		// A null host prints as "null:port".
		return host + ":" + port;
	}
}
