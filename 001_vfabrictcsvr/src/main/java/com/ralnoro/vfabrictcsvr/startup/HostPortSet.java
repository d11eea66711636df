package com.ralnoro.vfabrictcsvr.startup;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class HostPortSet extends LinkedHashSet<HostPortPair> {

	private static final long serialVersionUID = 1L;

	public static HostPortSet newInstance(String hosts, String ports) {

		if (hosts == null || hosts.isEmpty()) {
			throw new IllegalArgumentException("Host list is empty.");
		}

		if (ports == null || ports.isEmpty()) {
			throw new IllegalArgumentException("Port list is empty.");
		}

		final HostPortSet nodes = new HostPortSet();

		// Both lists are split on runs of whitespace, so "a  b" gives two hosts; a leading blank
		// gives an empty first entry.
		final String[] hostsArray = hosts.split("\\s+");
		final String[] portsArray = ports.split("\\s+");

		try {
			// Equal counts pair hosts and ports by position; one port applies to every host; one
			// host takes every port; any other mix is rejected.
			if (hostsArray.length == portsArray.length) {
				// Two lists passed in with the same size
				for (int i = 0, len = hostsArray.length; i < len; i++) {
					// Duplicate pairs, including short and qualified forms of one host, collapse
					// to a single entry in insertion order.
					nodes.add(new HostPortPair(hostsArray[i], Integer.parseInt(portsArray[i])));
				}
			} else if (portsArray.length == 1) {
				// One port specified and multiple hosts
				for (int i = 0, len = hostsArray.length; i < len; i++) {
					nodes.add(new HostPortPair(hostsArray[i], Integer.parseInt(portsArray[0])));
				}
			} else if (hostsArray.length == 1) {
				// One host specified and multiple ports
				for (int i = 0, len = portsArray.length; i < len; i++) {
					nodes.add(new HostPortPair(hostsArray[0], Integer.parseInt(portsArray[i])));
				}
			} else {
				// Error condition
				throw new IllegalArgumentException("Host and port lists do not match.");
			}
		} catch (NumberFormatException thrown) {
			throw new IllegalArgumentException('"' + ports + '"' + " is not a valid port list.");
		}

		return nodes;
	}

	/**
	 * This method constructs a space-separated list of hosts from all elements.
	 * 
	 * @return a space-separated list of hosts.
	 */
	public String getHosts() {
		StringBuilder sbHost = new StringBuilder();
		String firstHost = null;
		boolean allHostsMatch = true;
		for (HostPortPair node : this) {
			if (firstHost == null) {
				firstHost = node.getHost();
			} else {
				sbHost.append(" ");
				// allHostsMatch is false if any subsequent host does not match
				allHostsMatch = allHostsMatch && node.getHost().equalsIgnoreCase(firstHost);
			}
			sbHost.append(node.getHost());
		}

		// When every host is the same, ignoring case, a single host is returned; an empty set
		// returns null.
		if (allHostsMatch) {
			return firstHost; 
		} else {
			return sbHost.toString();
		}
	}

	/**
	 * This method constructs a space-separated list of ports from all elements.
	 * 
	 * @return a space-separated list of ports.
	 */
	public String getPorts() {
		StringBuilder sbPort = new StringBuilder();
		// The -1 sentinel assumes no real port is -1; an empty set returns "-1".
		int firstPort = -1;
		boolean allPortsMatch = true;
		for (HostPortPair node : this) {
			if (firstPort == -1) {
				firstPort = node.getPort();
			} else {
				sbPort.append(" ");
				// allPortsMatch is false if any subsequent port does not match
				allPortsMatch = allPortsMatch && node.getPort()==firstPort;
			}
			sbPort.append(Integer.toString(node.getPort()));
		}

		if (allPortsMatch) {
			return Integer.toString(firstPort); 
		} else {
			return sbPort.toString();
		}
	}

	
	/**
	 * Determine whether there is an element in another
	 * HostPortSet that also exists in this set
	 */
	public boolean intersects(HostPortSet other) {
		// Iterate over the smaller set
		HostPortSet iterateSet = other;
		HostPortSet testSet = this;
		// The smaller set is iterated so each probe is a hash lookup in the larger one.
		if (size()<other.size()) {
			iterateSet = this;
			testSet = other;
		}
		for (HostPortPair node : iterateSet) {
			if (testSet.contains(node)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns a host:port formatted string.
	 */
	@Override
	public String toString() {
		// A single element prints bare as host:port; otherwise elements are braced and each
		// wrapped in parentheses.
		if (size()==1) {
			Iterator<HostPortPair> iter = this.iterator();
			if (iter.hasNext()) {
				HostPortPair node = iter.next();
				return node.toString();
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		boolean first = true;
		for (HostPortPair node : this) {
			if (first) {
				first = false;
			} else {
				buf.append(", ");
			}
			buf.append("(");
			buf.append(node.toString());
			buf.append(")");
		}
		buf.append("}");
		return buf.toString();
	}
}
