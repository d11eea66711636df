package com.ralnoro.vfabrictcsvr.startup;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

//
// Wrapper to add configurable prerequisite server checks to SAS Web Application Server startup.
//
public class StartWrapper {
	
	private static final Logger logger = Logger.getLogger(StartWrapper.class);

	private static final String CATALINA_BASE = "catalina.base";
	private static final String LOGS_DIR = "logs";
	private static final String LOG_FILE = "saswrapper.log";
	private static final String CONFIG_DIR = "conf";
	private static final String CONFIG_FILE = "startup.prerequisites";
	
	private static final String SHARED_SERVICES_DESCRIPTION = "The database server for SharedServices";
	private static final String METADATA_SERVER_DESCRIPTION = "SAS Metadata Server";
	private static final int METADATA_SERVER_TIMEOUT = 60;
	
	private static final int RECHECK_INTERVAL = 10000; //ms
	
	PrintWriter out;
	long initialTime;
	
	PortUtils portUtils = new PortUtils();
	
	Map<String, Set<Server>> servers; 
	Map<String, Set<Server>> unavailableServers;
	Map<String, Integer> quorum;
	
	File configFile;
	
	HostPortSet msPrimary;
	
	//
	// Create a StartWrapper object
	// 
	StartWrapper() {
		openLog();	
		configFile = getConfigFile();
		// Maps each description to the set of hosts that serve it. A null map makes every check
		// below a no-op.
		servers = Server.loadServers(configFile, out);
		unavailableServers = new HashMap<String, Set<Server>>();
		quorum = new HashMap<String, Integer>();
		// All timeouts are measured from this point, not from the start of each check.
		initialTime = System.currentTimeMillis();
	}
	
	public static void main(String[] args) 
	{
		StartWrapper wrapper = new StartWrapper();
		wrapper.check();
		// Explicit exit with status 0 tells the calling startup script that every prerequisite
		// passed. Failure paths exit with -1.
		System.exit(0);
	}
	
	//
	// Perform the prerequisite server checks
	// 
	void check() {
		//
		// Verify config file exists
		//
		if (!configFile.exists()) {
			// Exits before any log line is written, so a missing config file is reported only on
			// standard output.
			System.out.println("Configuration file " + configFile.toString() + " not found.");
			System.out.flush();
			System.exit(-1);
		}
		// 
		// Report start date and time
		//
		Date d = new Date(initialTime);
		out.println("Begin server prerequisite checking at " + d);
		out.flush();
		//
		// Check all servers that we know about from the startup.prerequisites file
		//
		checkServerStatus();
		//
		// If SharedServices data server is configured, loop until it has quorum
		//
		if (isSharedServicesConfigured()) {
			// Depends on checkServerStatus() having just run, because the wait reads the
			// unavailable map that pass fills.
			waitForSharedServicesDataServer();
		}
		
	
		// Metadata servers are looked up only after the SharedServices data server has quorum,
		// since their list comes from that database.
		if (isSharedServicesConfigured()) {
			//
			// Get the list of metadata servers and add them to the list of servers to check.
			//
			MetadataServerCheck msc = new MetadataServerCheck();
			msc.setOut(out);
			HostPortSet msCluster = msc.getConfiguredMetadataServers();
			msPrimary = msc.getConfiguredPrimaryMetadataServer();
			// Sets msPrimary before any metadata cluster exists in the map. printClusterHeader
			// relies on that for metadata sets.
			addMetadataServers(msCluster, msPrimary);
			//
			// Check that the configured metadata servers have quorum.
			// 
			checkServerStatus();
		}
		
		//
		// Loop until all servers that were defined in the config file have quorum
		//
		waitForAllServers();
	
		long currentTime = System.currentTimeMillis();
		Date fd = new Date(currentTime);
		out.println("Starting SAS Web Application Server at " + fd);
		out.flush();
	}
	
	//
	// Open a log file to record the results
	//
	void openLog() {
		File logDir = new File(getCatalinaBase(), LOGS_DIR);
		File logFile = new File(logDir,LOG_FILE);

		try {
			// If the file cannot be opened, the trace is printed and the log goes to standard output.
			out = new PrintWriter(logFile);
		} catch (Exception e) {
			e.printStackTrace();
			out = new PrintWriter(System.out);
		}
		
	}
	
	//
	// Get the name of the catalina base directory
	//
	File getCatalinaBase() {
		String basepath = System.getProperty(CATALINA_BASE);
		File catalinaBase = null;
		// An unset or empty property yields null. The log and config paths then resolve relative
		// to the working directory.
		if (basepath != null && !basepath.isEmpty()) {
			catalinaBase = new File(basepath);
		}
		
		return catalinaBase;
	}
	
	//
	// Get the name of the configuration file
	//
	File getConfigFile() {
		File configDir = new File(getCatalinaBase(), CONFIG_DIR);
		return new File(configDir,CONFIG_FILE);
	}
	
	long lapsedTime() {
		long currentTime = System.currentTimeMillis();
		// Whole seconds since construction. For example, 61500 ms elapsed gives 61, which exceeds
		// a 60 second metadata timeout.
		return (currentTime - initialTime) / 1000; // seconds
	}
	
	//
	// Check all servers that were defined in the config file using the quorum value specified
	//
	void checkServerStatus() {
		if (servers == null) {
			return;
		}
		Iterator<Set<Server>> li = servers.values().iterator();
		Date date = new Date(System.currentTimeMillis());
		if (li.hasNext()) {
			out.println("Prerequisite server status at " + date + ":");
		}
		while (li.hasNext()) {
			Set<Server> set = li.next();
			// Identity comparison: only the exact set stored under the metadata description gets
			// the majority rule. Every other set needs just one listener.
			if (servers.get(METADATA_SERVER_DESCRIPTION) == set) {
				metadataServerHasQuorum(set);
			} else {
				serverHasQuorum(set);
			}
			// Runs on every pass, so a cluster that is still unavailable after its timeout stops
			// the whole startup here.
			checkForTimeout(set);
		}
	}
	
	void printFailStatus(Set<Server> set) {
		printClusterHeader(set);
		for (Server s : set) {
			boolean isListening = ! portUtils.isPortAvailable(s.host, s.port);
			printServerStatus(s, isListening, true);
		}
		logger.error("Prerequisite servers have not been started.  See saswrapper.log for details.");
	}
	
	/**
	 * The largest timeout among the members applies to the whole cluster. An empty set gives 0.
	 */
	int getServerTimeout(Set<Server> set) {
		int timeout = 0;
		for (Server s : set) {
			timeout = Math.max(timeout, s.timeout);
		}
		return timeout;
	}
	
	String getServerName(Set<Server> set) {
		// Every member of a set shares one description, so the first member names the cluster. An
		// empty set gives "".
		Iterator<Server> i = set.iterator();
		if (i.hasNext()) {
			Server s = i.next();
			return s.description;
		}
		return "";
	}
	
	//
	// Check the servers of one cluster.
	//
	// If any instance of the cluster is listening then remove 
	// the cluster from the unavailable server map.
	//
	// If no instance checked so far is listening then add the
	// cluster to the unavailable server map.
	//
	// Fails if the cluster's timeout has elapsed.
	// 
	void checkServerStatus(Set<Server> set) {
		boolean atLeastOneServerInClusterIsRunning = false;
		
		printClusterHeader(set);
		for (Server s : set) {
			boolean isListening = ! portUtils.isPortAvailable(s.host, s.port);
			if (isListening) {
				atLeastOneServerInClusterIsRunning = true;
				unavailableServers.remove(s.description);
			}
			if (! isListening && ! atLeastOneServerInClusterIsRunning) {
				unavailableServers.put(s.description, set);
			}
			printServerStatus(s, isListening, false);
		}
		checkForTimeout(set);
	}
	
	void checkForTimeout(Set<Server> set) {
		int timeout = getServerTimeout(set);
		String clusterName = getServerName(set);
		// The unavailable map is keyed by the cluster description, so the timeout fires only while
		// that cluster is still recorded as down.
		if (lapsedTime() > timeout && unavailableServers.containsKey(clusterName)) {
			// Exit with error code
			long currentTime = System.currentTimeMillis();
			Date fd = new Date(currentTime);
			out.println("Failing at " + fd);
			printFailStatus(set);
			out.println("SAS Web Application Server will not be started.");
			out.close();
			System.exit(-1);
		}
	}
	
	//
	// Wait for all servers to have quorum.  
	// May fail due to timeout.
	// 
	void waitForAllServers() {
		while(! unavailableServers.isEmpty()) {
			//
			// Delay before checking again
			//
			try {
				Thread.sleep(RECHECK_INTERVAL);
			} catch (InterruptedException e) {
				//
				// Interrupted exception.
				//
				out.println("Interrupted... SAS Web Application Server will not be started.");
				out.close();
				System.exit(-1);
			}

			checkServerStatus();
		}	
	}
	
	//
	// If configured, wait until SharedServices data servers have quorum.
	// May fail due to timeout.
	//
	void waitForSharedServicesDataServer() {
		
		// Null here means the first status pass found at least one data server listening, so there
		// is nothing to wait for.
		Set<Server> ssds = unavailableServers.get(SHARED_SERVICES_DESCRIPTION);
		if (ssds == null || ssds.isEmpty()) {
			return;
		}

		out.println("Waiting for SharedServices data servers to start...");
		out.flush();

		// Check to see if the data servers have quroum
		while (ssds != null && !ssds.isEmpty()) {
			//
			// Delay before checking again
			//
			try {
				Thread.sleep(RECHECK_INTERVAL);
			} catch (InterruptedException e) {
				//
				// Interrupted exception.
				//
				out.println("Interrupted... SAS Web Application Server will not be started.");
				out.close();
				System.exit(-1);
			}
			Date date = new Date(System.currentTimeMillis());
			out.println("SharedServices data server status at " + date + ":");
			checkServerStatus(ssds);
			// The entry is removed once any member listens, which ends the loop. The local set
			// itself is never emptied.
			ssds = unavailableServers.get(SHARED_SERVICES_DESCRIPTION);
		}
	}
	
	//
	// Check the server configuration to see if SharedServices data servers were defined in the prerequisites file
	//
	boolean isSharedServicesConfigured(){
		//
		// Can't do much if there isn't a map
		//
		if (servers == null) {
			return false;
		}
		//
		// See if the SharedServices set was defined
		//
		Set<Server> ssds = servers.get(SHARED_SERVICES_DESCRIPTION);
		if (ssds == null || ssds.isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	//
	// Add each metadata server obtained from the SharedServices database to
	// the server configuration along with the quorum size.
	//
	void addMetadataServers(HostPortSet msCluster, HostPortSet msPrimary) {
		if (msCluster == null || msPrimary == null) {
			return;
		}

		String slist = msCluster.toString();
		// Assumes HostPortSet prints as "{(host:port), (host:port)}". Braces and the ", "
		// separator are stripped here, parens per entry below.
		slist = slist.replaceAll("\\{", "").replaceAll("\\}", "");
		String[] cluster = slist.split(", ");
		
		Set<Server> set = new HashSet<Server>();
		for (String server:cluster) {
			server = server.replaceAll("\\(", "").replaceAll("\\)", "");  // strip parens around the host/port pair
			String[] hostPort = server.split(":");
			Server s = new Server(hostPort[0],Integer.parseInt(hostPort[1]),METADATA_SERVER_TIMEOUT, METADATA_SERVER_DESCRIPTION);
			// The pair is looked up in the primary set, so a qualified or short host name and
			// any form of the set's text match the same server.
			if (msPrimary.contains(new HostPortPair(hostPort[0], s.port))) {
				s.setIsPrimary(true);
			}
			set.add(s);
		}
		servers.put(METADATA_SERVER_DESCRIPTION, set);
		// Integer division runs before rounding. For example, 3 servers give 1, 4 give 2 and 5
		// give 2.
		int quorumSize = Math.round(set.size()/2);
		quorum.put(METADATA_SERVER_DESCRIPTION,quorumSize);
		out.print("Metadata server configuration added from SharedServices database.  Recheck all servers status:\n");
	}
	
	int getQuorumSize(String description) {
		Integer size = quorum.get(description);
		if (size == null) {
			// Clusters without a stored size report 1. Only the metadata cluster gets an entry.
			return 1;
		} else {
			return size.intValue();
		}
		
		
	}
	
	//
	// Test for quorum of metadata servers.
	// When the number of servers is even, we must also require that the
	// primary server is available. 
	//
	boolean metadataServerHasQuorum(Set<Server> set) {
		// Worked cases: with 4 servers and quorum 2, 3 listening passes, and 2 listening pass only
		// if one of them is the primary. With 3 servers and quorum 1, 2 listening pass and 1
		// fails.
		boolean needPrimary = (set.size()% 2 == 0) ? true:false;
		int quorumSize = getQuorumSize(METADATA_SERVER_DESCRIPTION);
		int available = 0;
		boolean primaryIsAvailable = false;
		
		printClusterHeader(set);
		for (Server s : set) {
			boolean isListening = ! portUtils.isPortAvailable(s.host, s.port);
			if (isListening) {
				available++;
				if (s.getIsPrimary()) primaryIsAvailable = true;
			}
			printServerStatus(s, isListening, false);
		}
		if (available > quorumSize) {
			// Quorum achieved
			unavailableServers.remove(METADATA_SERVER_DESCRIPTION);
			return true;
		} else if (available < quorumSize) {
			// Need at least quorum size
			unavailableServers.put(METADATA_SERVER_DESCRIPTION, set);
			return false;
		} else if (available == quorumSize) {
			if (needPrimary && primaryIsAvailable) {
				unavailableServers.remove(METADATA_SERVER_DESCRIPTION);
				return true;
			} else { 
				unavailableServers.put(METADATA_SERVER_DESCRIPTION, set);
				return false;
			}
		} else {
			// This should never happen.
			return false;
		}
		
	}
	
	//
	// Test for quorum of non-metadata server servers.
	// These servers only require one available cluster member to pass.
	//
	boolean serverHasQuorum(Set<Server> set) {
		boolean atLeastOneServerInClusterIsRunning = false;
		
		printClusterHeader(set);
		for (Server s : set) {
			boolean isListening = ! portUtils.isPortAvailable(s.host, s.port);
			if (isListening) {
				atLeastOneServerInClusterIsRunning = true;
				unavailableServers.remove(s.description);
			}
			// Once a member listens, later down members no longer re-add the cluster, so iteration
			// order does not undo a pass.
			if (! isListening && ! atLeastOneServerInClusterIsRunning) {
				unavailableServers.put(s.description, set);
			}
			printServerStatus(s, isListening, false);
		}
		
		return atLeastOneServerInClusterIsRunning;
		
	}
	
	//
	// If the cluster has more than one member then print a header
	// line that contains the cluster name and the quorum size
	// 
	void printClusterHeader(Set<Server> set) {
		if (set.size()> 1) {
			if (getServerName(set).equals(METADATA_SERVER_DESCRIPTION)) {
				boolean needPrimary = (set.size()% 2 == 0) ? true:false;
				// msPrimary is non-null here, because metadata sets are only added after
				// addMetadataServers checked it.
				out.println("     Cluster: " + getServerName(set) + "    Quorum: " + getQuorumSize(getServerName(set)) + "    Minimum Quorum needs primary? " + needPrimary + " Primary: " + msPrimary.toString());
				out.flush();
			} else {
				out.println("     Cluster: " + getServerName(set) + "    Quorum: " + getQuorumSize(getServerName(set)));
				out.flush();	
			}

		}
	}

	//
	// Print the current server status
	//
	void printServerStatus(Server s, boolean isListening, boolean flagAsFailure) {
		// Every server's description must be a key in servers, or set is null and this line
		// throws.
		Set<Server> set = servers.get(s.description);
		String clusterIndent = (set.size()> 1) ? "    ":"";
		String failMarker = (flagAsFailure) ? "FAIL ":"     ";
		out.println( (isListening ? "     ":failMarker) + clusterIndent +s.description + (isListening ? " is listening":" is not ready") + " on port " + s.port + " on " + s.host);
		out.flush();
	}
	
}
