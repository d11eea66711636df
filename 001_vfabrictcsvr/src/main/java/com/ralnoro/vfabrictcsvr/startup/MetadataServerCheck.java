package com.ralnoro.vfabrictcsvr.startup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.apache.tomcat.util.IntrospectionUtils;
import org.w3c.dom.Element;

import com.ralnoro.vfabrictcsvr.decoder.PropertyDecoder;

public class MetadataServerCheck {
	

	  private static final String SHARED_SERVICES_USER = "SharedServices";
	  private static final String SHARED_SERVICES_PW = "pw.sas.jdbc.SharedServices";
	  private static final String CATALINA_BASE = "catalina.base";
	  private static final String CONFIG_DIR = "conf";
	  private static final String CATALINA_PROPERTIES = "catalina.properties";
	  private static final String SERVER_CONFIG_FILE = "server.xml";
	  
	  // Property name for the classname of the IntrospectionUtils.PropertySource class that is used to
	  //  decrypt password values.
	  private static final String TOMCAT_DIGESTER_CLASS = "org.apache.tomcat.util.digester.PROPERTY_SOURCE";
	  private static final String DECODER_PASSPHRASE_FILE = PropertyDecoder.PASSPHRASE_FILE;
	  
	  /**
	   * Shared with MetadataClusterUtil by getConfiguredMetadataServers, so error output from
	   * loading the table lands here.
	   */
	  PrintWriter out = new PrintWriter(System.out);
	  
	public static void main(String[] argv) {
		MetadataServerCheck msc = new MetadataServerCheck();
		HostPortSet msCluster = msc.getConfiguredMetadataServers();
		HostPortSet msPrimary = msc.getConfiguredPrimaryMetadataServer();
		
		// Either set may be null when server.xml lacks the data source, which would make these
		// lines throw.
		System.out.println("toString:"+msCluster.toString());
		System.out.println("Primary:" + msPrimary.toString());

	}
	
	// Returns a HostPortSet describing the configured metadata cluster.
	HostPortSet getConfiguredMetadataServers() {
		String connectionUrl = this.getSharedServicesUrl();
		String jdbcDriver = this.getSharedServicesDriver();
		// Both the URL and the driver class come from the same server.xml resource; without
		// either, no database is contacted.
		if (connectionUrl == null || jdbcDriver == null)
		{
			return null;
		}
		Properties connProps = new Properties();

		connProps.setProperty("user", SHARED_SERVICES_USER);
		String passwd = this.getSharedServicesPassword();
		connProps.setProperty("password", passwd);

		// Set before the load so a failure while reading the table has a writer to print to.
		MetadataClusterUtil.out = out;
        return MetadataClusterUtil.getClusterHostPortSet(connectionUrl, connProps, jdbcDriver);
	}
	  
	// Returns a HostPortSet describing the primary metadata server.
	HostPortSet getConfiguredPrimaryMetadataServer() {
		String connectionUrl = this.getSharedServicesUrl();
		String jdbcDriver = this.getSharedServicesDriver();
		if (connectionUrl == null || jdbcDriver == null)
		{
			return null;
		}
		Properties connProps = new Properties();

		connProps.setProperty("user", SHARED_SERVICES_USER);
		String passwd = this.getSharedServicesPassword();
		connProps.setProperty("password", passwd);

		return MetadataClusterUtil.getPrimaryHostPortSet(connectionUrl, connProps, jdbcDriver);
	}
	  
	  // Returns a File object for the catalina base
	  File getCatalinaBase() {
	    // A missing or empty catalina.base yields null, and the conf paths then resolve against
	    // the working directory.
	    String basepath = System.getProperty(CATALINA_BASE);
	    File catalinaBase = null;
	    if (basepath != null && !basepath.isEmpty())
	    {
	      catalinaBase = new File(basepath);
	    }
	    return catalinaBase;
	  }
	  
	  // Returns a File object for the catalina.properties file
	  File getCatalinaPropertiesFile() {
	    File configDir = new File(getCatalinaBase(), CONFIG_DIR);
	    return new File(configDir, CATALINA_PROPERTIES);
	  }
	  
	  // Load the catalina properties based on contents
	  Properties getCatalinaProperties() {
	    Properties catalinaProps = new Properties();
	    // A missing catalina.properties only prints a trace and leaves the properties empty.
	    try (InputStream is = new FileInputStream(getCatalinaPropertiesFile()))
		{
		  catalinaProps.load(is);
		} catch (IOException e1) {
		  e1.printStackTrace();
		}
	    return catalinaProps;
	  }

	  // unobscures password for SharedServices
	  String getSharedServicesPassword() {
	    Properties catalinaProps = getCatalinaProperties();
	    String encodedPw = catalinaProps.getProperty(SHARED_SERVICES_PW);
	    // The encoded value is placed in system properties because the decoder class reads the
	    // password back by this name. A missing entry makes setProperty throw.
	    System.setProperty(SHARED_SERVICES_PW, encodedPw);
	    // The passphrase file name is copied as well, under the key the decoder reads; it must
	    // exist in catalina.properties for the same reason.
	    System.setProperty(DECODER_PASSPHRASE_FILE, catalinaProps.getProperty(DECODER_PASSPHRASE_FILE));
	    
	    // The decoder is whichever PropertySource class catalina.properties names; it is loaded by
	    // name and built with its no-argument constructor.
	    String decoderClass = catalinaProps.getProperty(TOMCAT_DIGESTER_CLASS);
	    IntrospectionUtils.PropertySource psource = null;
	    // Any failure to load or run the decoder returns an empty password and prints the trace.
	    String decodedPw = "";
	    try {
		   @SuppressWarnings("unchecked")
		   Class<IntrospectionUtils.PropertySource> cls = 
		      (Class<IntrospectionUtils.PropertySource>) Class.forName(decoderClass);
		    psource = cls.newInstance();
		    decodedPw = psource.getProperty(SHARED_SERVICES_PW);
		} catch (Exception thrown) {
		    thrown.printStackTrace(out);
		    out.flush();
		}
	    
	    return decodedPw;
	  }

	  // Returns a file object for the server.xml file
	  File getServerConfigFile() {
	    File configDir = new File(getCatalinaBase(), CONFIG_DIR);
	    return new File(configDir, SERVER_CONFIG_FILE);
	  }

	  /**
	   * Reads the server.xml file and returns the url of the SharedServices data source,
	   * or null if that data source is not configured.
	   */
	  String getSharedServicesUrl() {
	    File serverXmlFile = getServerConfigFile();

	    XmlHelper xmlHelper = new XmlHelper();
		xmlHelper.parse(serverXmlFile);

	    StringBuilder xpath = new StringBuilder();
	    // Matches the global JNDI resource named sas/jdbc/SharedServices; only the first match is
	    // read.
	    xpath.append("/Server/GlobalNamingResources/Resource[");
	    xpath.append("@name=\"sas/jdbc/SharedServices\"");
	    xpath.append("]");

	    // Try to find the named resource
	    if (!xmlHelper.nodeExists(xpath.toString())) {
	      out.println("Can't find SharedServices data source configuration in server.xml");
	      out.flush();
	      return null;
	    }

	    // Just use the first resource we find
	    Element resourceElement = xmlHelper.findNode(xpath.toString());
	    // An absent attribute comes back as an empty string, not null.
	    return resourceElement.getAttribute("url");		
	  }
	  
	  /**
	   * Reparses server.xml and reads driverClassName from the same resource element as the URL.
	   */
	  String getSharedServicesDriver() {
		    File serverXmlFile = getServerConfigFile();

		    XmlHelper xmlHelper = new XmlHelper();
			xmlHelper.parse(serverXmlFile);

		    StringBuilder xpath = new StringBuilder();
		    xpath.append("/Server/GlobalNamingResources/Resource[");
		    xpath.append("@name=\"sas/jdbc/SharedServices\"");
		    xpath.append("]");

		    // Try to find the named resource
		    if (!xmlHelper.nodeExists(xpath.toString())) {
		      out.println("Can't find SharedServices data source configuration in server.xml");
		      out.flush();
		      return null;
		    }

		    // Just use the first resource we find
		    Element resourceElement = xmlHelper.findNode(xpath.toString());
		    return resourceElement.getAttribute("driverClassName");		
		  }



	  public PrintWriter getOut() {
		return out;
	  }

	  public void setOut(PrintWriter _out) {
		out = _out;
	  }

}
