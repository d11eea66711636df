/*
 * Loads the name and value pairs of the "Environment.Properties" property set from a database
 * table over JDBC, caches them in a static Properties, and builds HostPortSet values naming the
 * metadata servers from them. Either public getter triggers the load on its first call, and after
 * a successful load every later call reuses the cache whatever connection arguments it passes.
 * When the load fails, the cache stays null and the getters return null. The static writer must be
 * set before a load that can fail, because the error path prints to it.
 */
package com.ralnoro.vfabrictcsvr.startup;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.log4j.Logger;

public final class MetadataClusterUtil {
	
	private static final Logger logger = Logger.getLogger(MetadataClusterUtil.class);
	
	/**
	 * Shared by both getters; null until the first successful load and never reset here.
	 */
	private static Properties applicationProperties = null;
	
	public final static String  OPTION_ENCRYPT = "encrypt";
	public final static String  OPTION_SSPI_PACKAGE = "sspipackage";
	public final static String  OPTION_SSPI_PACKAGE_LIST = "sspipackagelist";
	public final static String  OPTION_SSPI_SPN = "sspispn";
	public final static String  OPTION_USE_CLUSTER_PROPERTIES = "useclusterproperties";
	
	private static final String APP_PROPERTY_HOST = "omr_host";
	private static final String APP_PROPERTY_PORT = "omr_port";
	private static final String APP_PROPERTY_HOSTS = "omr_cluster_hosts";
	private static final String APP_PROPERTY_PORTS = "omr_cluster_ports";
	
	private static final String USE_CLUSTER_PROPERTIES = 
			"sas.metadata.use.cluster.properties";

	/**
	 * Read once when the class loads: only "true", in any case, yields true; an absent property
	 * yields false.
	 */
	private static final boolean useClusterProperties = 
			Boolean.parseBoolean(System.getProperty( USE_CLUSTER_PROPERTIES ));

	private static final String APP_TABLE_QUERY = 
		"select PROPERTY_NM, PROPERTY_VALUE_TXT from SAS_APPLICATION_PROPERTY "
		+ "where PROPERTYSET_NM= ?";

	/**
	 * Receives stack traces from a failed load; callers assign it before calling a getter.
	 */
	public static PrintWriter out;
	
	/**
	 * Reads property values from the SAS_APPLICATION_PROPERTY table.
	 * The contents of this table define the primary metadata server
	 */
	private static void refreshApplicationProperties(String connUrl, Properties connProperties, String driver) {
		
		// Rows go into a fresh object that is published only after the query completes, so a
		// failure partway leaves the cache as it was.
		Properties newApplicationProperties = new Properties();
		
		try {
			// Loads the driver class by name so DriverManager can find it for the URL.
			Class.forName(driver);
			
			// Closing the connection, also when the query throws partway, closes its statement
			// and result set.
			try (Connection conn = DriverManager.getConnection(connUrl, connProperties)) {
				String propertySet = "Environment.Properties";
				PreparedStatement pstmt = conn.prepareStatement(APP_TABLE_QUERY);
				pstmt.setString(1, propertySet);
				ResultSet rslt = pstmt.executeQuery();
				while (rslt.next()) {
					// A repeated property name keeps the value of the last row read; a null column
					// value makes put throw, which lands in the catch below.
					newApplicationProperties.put(rslt.getString(1), rslt.getString(2));
				}
				rslt.close();
				pstmt.close();
			}
			
			applicationProperties = newApplicationProperties;
			
			
			if (logger.isDebugEnabled()) {
				logger.debug("Loaded " + Integer.toString(applicationProperties.size()) + " application properties");
			}
			System.out.println("Loaded " + Integer.toString(applicationProperties.size()) + " application properties");
		} catch (Exception thrown) {
			logger.error("Error reading SAS_APPLICATION_PROPERTY table.");
			logger.error("  " + thrown.getMessage());
			thrown.printStackTrace(out);
			out.flush();
		}
	}
	
	/**
	 * Read the computer names and ports from the SAS_APPLICATION_PROPERTY table.
	 */
	public static HostPortSet getClusterHostPortSet(String connUrl, Properties connProperties, String driver) {
		// Lazy load on first use; later calls skip the database entirely.
		if (applicationProperties==null) {
			refreshApplicationProperties(connUrl,connProperties, driver);
		}
		
		// Checked again because a failed refresh logs the error and leaves the cache null instead
		// of throwing.
		if (applicationProperties==null) {
			return null;
		}
		
		String hosts;
		// The cluster keys win over the single-server keys, chosen separately for hosts and ports:
		// hosts "a b" with only a port of "8561" gives a:8561 and b:8561. If neither key exists,
		// null reaches newInstance, which throws IllegalArgumentException.
		if (applicationProperties.containsKey(APP_PROPERTY_HOSTS)) {
			hosts = applicationProperties.getProperty(APP_PROPERTY_HOSTS);
		} else {
			hosts = applicationProperties.getProperty(APP_PROPERTY_HOST);
		}

		String ports;
		if (applicationProperties.containsKey(APP_PROPERTY_PORTS)) {
			ports = applicationProperties.getProperty(APP_PROPERTY_PORTS);
		} else {
			ports = applicationProperties.getProperty(APP_PROPERTY_PORT);
		}
		
		HostPortSet hostPortSet = HostPortSet.newInstance(hosts, ports);
		return hostPortSet;
	}
	
	/**
	 * Read the primary computer name and port from the SAS_APPLICATION_PROPERTY table.
	 */
	public static HostPortSet getPrimaryHostPortSet(String connUrl, Properties connProperties, String driver) {
		if (applicationProperties==null) {
			refreshApplicationProperties(connUrl, connProperties, driver);
		}

		if (applicationProperties==null) {
			return null;
		}
		
		// Uses only the single-server keys, ignoring any cluster lists.
		String hosts = applicationProperties.getProperty(APP_PROPERTY_HOST);
		String ports = applicationProperties.getProperty(APP_PROPERTY_PORT);
		HostPortSet hostPortSet = HostPortSet.newInstance(hosts, ports);
		return hostPortSet;
	}
	
}
