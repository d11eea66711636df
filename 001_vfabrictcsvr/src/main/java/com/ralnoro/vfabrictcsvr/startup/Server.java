/*
 * Holds one prerequisite server entry with host, port, timeout, description and a primary flag,
 * and groups entries into sets keyed by description, so several instances sharing a description
 * form one cluster. loadServers builds that map from a text file, and the two static helpers
 * maintain the same grouping. Server keeps Object's equals and hashCode, so sets compare by
 * identity: identical lines yield separate elements, and removal needs the very instance that was
 * added.
 */
package com.ralnoro.vfabrictcsvr.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Server {

	String host;
	int port;
	int timeout;
	String description;
	private boolean isPrimary;

	Server(String _host, int _port, int _timeout, String _description) {
		host = _host;
		port = _port;
		timeout = _timeout;
		description = _description;
		isPrimary = false;
	}

	public void setIsPrimary(boolean val) {
		isPrimary = val;
	}

	public boolean getIsPrimary() {
		return isPrimary;
	}

	// Process a list of arrays of servers from the configuration file
	static Map<String, Set<Server>> loadServers(File configFile, PrintWriter out) {
		// set up the map of server descriptions>servers
		// to track servers that may have more than one instance listed.

		Map<String, Set<Server>> servers = new HashMap<String, Set<Server>>();
		try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
			out.println("Configured prerequisite servers:");
			while (true) {
				String buf = br.readLine();
				if (buf == null)
					break;
				out.println(":" + buf);
				out.flush();
				// For example, "h  8080   30 Metadata Server" becomes "h 8080 30 Metadata Server",
				// and the split limit of 4 keeps "Metadata Server" whole. A line with fewer than
				// four fields or a non-numeric port or timeout throws an unchecked exception that
				// these catches do not handle.
				buf = buf.replaceAll(" +", " "); // collapse runs of blanks
													// into a single blank
				if (!buf.equals("") && !buf.startsWith("#")) {
					String parms[] = buf.split(" ", 4);
					int port = Integer.parseInt(parms[1]);
					int timeout = Integer.parseInt(parms[2]);
					String description = parms[3];
					Server s = new Server(parms[0], port, timeout, description);
					if (servers.containsKey(description)) {
						Set<Server> cluster = servers.get(description);
						cluster.add(s);
					} else {
						Set<Server> set = new HashSet<Server>();
						set.add(s);
						servers.put(description, set);
					}
				}
			}
			return servers;
		} catch (FileNotFoundException e) {
			// Null tells callers the file is missing, as opposed to an empty map for a file with
			// no entries.
			return null; // it is valid for the config file to not exist
		} catch (IOException e) {
			// A read error returns the entries parsed so far.
			return servers;
		}

	}

	public static void addServerToMap(Server s, Map<String, Set<Server>> map) {
		if (map.containsKey(s.description)) {
			Set<Server> cluster = map.get(s.description);
			cluster.add(s);
		} else {
			Set<Server> set = new HashSet<Server>();
			set.add(s);
			map.put(s.description, set);
		}
	}
	
	/**
	 * Does nothing when the description is absent; a set emptied here stays in the map.
	 */
	public static void removeServerFromMap(Server s, Map<String, Set<Server>> map) {
		if (map.containsKey(s.description)) {
			Set<Server> cluster = map.get(s.description);
			cluster.remove(s);
		}
	}


}
