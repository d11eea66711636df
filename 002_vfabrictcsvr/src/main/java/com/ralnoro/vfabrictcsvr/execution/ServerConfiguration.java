/*
 * Reads a Tomcat CATALINA_BASE's conf/server.xml and conf/catalina.properties and resolves a fixed
 * set of server settings into protected fields. The constructor runs the steps in a required
 * order: parse the XML into a DOM, load the properties, then loadConfigValues. That last step
 * queries the DOM by XPath through getConfigFileValue and getAttribute, and replaces any
 * whole-value ${name} reference with the matching catalina property. Any failed step throws, so a
 * constructed object always has both files loaded and its fields resolved, each field null when
 * its attribute is absent or empty.
 */
package com.ralnoro.vfabrictcsvr.execution;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerConfiguration {

	private Logger logger = LogManager.getLogger(ServerConfiguration.class);

	private static final int SUCCESS = 0;

	private static final int ERROR = -1;

	private static final String CATALINA_PROPERTIES_FILE_NAME = "catalina.properties";

	private static final String SERVER_XML_FILE_NAME = "server.xml";

	private File catalinaBase;

	private Document xmlDocument = null;

	private boolean xmlLoaded = false;
	
	private Properties serverProperties = new Properties();
	
	private boolean propertiesLoaded = false;
	
	/**
	 * The String fields hold the resolved attribute text or null; ports are kept as strings and
	 * never checked to be numeric.
	 */
	protected String shutdownPort = null; 
	
	protected String connectorPort = null;
	
	protected String redirectPort = null; 
	
	protected String proxyName = null;
	
	protected String proxyPort = null;
	
	protected String defaultHost = null;
	
	protected String hostName = null;
	
	/**
	 * True only when some Host Valve has a className equal, ignoring case, to the HealthCheckValve
	 * class name.
	 */
	protected boolean healthValve = false;
	
	/**
	 * True only when the first Connector's SSLEnabled resolves to "true" in any letter case.
	 */
	protected boolean sslEnabled = false;

	
	
	public ServerConfiguration(File catalinaBase) throws Exception {
		this.catalinaBase = catalinaBase;

		int status = SUCCESS;

		// Checked first so that a bad path fails before any file under conf is opened.
		if (!(catalinaBase.exists() && catalinaBase.isDirectory())) {
			throw new Exception("The CATALINA_BASE directory argument is invalid");
		}

		// -- XML
		
		status = parseServerXML();
		// Each step's failure stops construction; loadConfigValues needs both xmlLoaded and
		// propertiesLoaded set, so the two parse steps must come before it.
		if (status != SUCCESS) {
			throw new Exception("Failed to parse server XML");
		}

		// -- Properties
				
		status = parseServerProperties();
		
		if (status != SUCCESS) {
			throw new Exception("Failed to parse server properties");
		}
		
		// -- Configuration attributes
		
		status = loadConfigValues();
		
		if (status != SUCCESS) {
			throw new Exception("Failed to resolve server configuration values");
		}

		return;
	}

	// Private methods

	private File getServerConfDir() {

		File confDir = new File(catalinaBase, "conf");

		return confDir;
	}

	private File getServerPropertiesFile() {

		File propertiesFile = new File(getServerConfDir(), CATALINA_PROPERTIES_FILE_NAME);

		return propertiesFile;
	}

	private File getServerXMLFile() {
		
		File xmlFile = new File(getServerConfDir(), SERVER_XML_FILE_NAME);

		return xmlFile;
	}

	private int parseServerXML() {

		logger.trace("parseServerXML >>>");

		int status = SUCCESS;

		File xmlFile = getServerXMLFile();

		// A missing path and a directory named server.xml both land in the else branch with an
		// error status.
		if (xmlFile.exists() && xmlFile.isFile()) {
			if (!xmlFile.canRead()) {
				logger.error("Unable to read server XML file: " + xmlFile.getPath());
				status = ERROR;
			} 
			else {

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				
				// Validation and external DTD loading are both off, so parsing does not fetch a
				// DTD named in a DOCTYPE.
				dbFactory.setValidating(false);
				// do not load external DTD
				dbFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				try {
					DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
					// xmlLoaded is set only after parse returns a Document; any parser or IO
					// exception leaves it false and yields ERROR.
					xmlDocument = docBuilder.parse(new FileInputStream(xmlFile));
					xmlLoaded = true;
				} 
				catch (Exception exc) {
					logger.error(exc);
					logger.error("Failed to parse server XML file: " + xmlFile.getPath());
					status = ERROR;
				}
			}
		} else {
			logger.error("Server XML file does not exist: " + xmlFile.getPath());
			status = ERROR;
		}
		
		logger.trace("parseServerXML <<<");
		
		return status;
	}
	
	private NodeList findNodes(String xPathStr) {
		
		XPathFactory factory = XPathFactory.newInstance();
		
		XPath xPathObj = factory.newXPath();
		
		NodeList list = null;
		
		try {
			// Evaluated against the document element, but absolute paths such as
			// /Server/Service/Connector still resolve from the document root. An invalid
			// expression is logged and null is returned.
			list = (NodeList) xPathObj.evaluate(xPathStr, xmlDocument.getDocumentElement(), XPathConstants.NODESET);
		} 
		catch (XPathExpressionException exc) {
			logger.error(exc);
			logger.error("Unable to evaluate the xpath value" + xPathStr);
		}
		
		return list;
	}

	private String getAttribute(String xPathStr, String attributeName, String attributeValue) {

		logger.trace("getAttribute >>>");
		
		logger.debug("xPathStr = " + xPathStr + " :: " + attributeName + " = " + attributeValue);
		
		String value = null;

		if ((xPathStr == null) || (attributeName == null)) {
			logger.error("An xpath and an attribute name are required arguments");
		} 
		else {

			NodeList nl = findNodes(xPathStr);

			if (nl != null && nl.getLength() > 0) {
				// The loop stops at the first non-null value. Element.getAttribute returns an
				// empty string, not null, for a missing attribute, so with no filter value only
				// the first matched element is read. With a filter, elements are scanned until
				// one's attribute equals it, ignoring case.
				for (int i = 0; i < nl.getLength() && value == null; i++) {
					Element element = (Element) nl.item(i);
					if (attributeValue != null) {
						if (attributeValue.equalsIgnoreCase(element.getAttribute(attributeName))) {
							// Returns the element's own text, whose case may differ from
							// attributeValue.
							value = element.getAttribute(attributeName);
						}
					}
					else {
						value = element.getAttribute(attributeName);
					}
				}
			}
		}
		
		logger.trace("getAttribute <<<");

		// An empty string, from a missing or blank attribute, is reported as null.
		return (value != null && value.length() > 0) ? value : null;
	}

	private int parseServerProperties() {
		
		logger.trace("parseServerProperties >>>");
		
		int status = SUCCESS;
		
		File propertiesFile = getServerPropertiesFile();
		
		// Unlike a missing properties file in ExecutionProperties, a missing file here fails
		// construction.
		try (FileInputStream fileInput = new FileInputStream(propertiesFile)) {
			serverProperties.load(fileInput);
			propertiesLoaded = true;
		} 
		catch (FileNotFoundException ex) {
			logger.error("Server properties file not found: " + propertiesFile.getPath());
			status = ERROR;
		} 
		catch (IOException ex) {
			logger.error("Failed to read server properties from file: " + propertiesFile.getPath());
			status = ERROR;
		} 

		// Also runs after a failed load, listing whatever the table holds at that point.
		if (logger.isDebugEnabled()) {
			Enumeration<?> propertyName = serverProperties.propertyNames();
			StringBuilder propertyList = new StringBuilder();
			while (propertyName.hasMoreElements()) {
				String pname = (String) propertyName.nextElement();
				propertyList.append(
						System.lineSeparator() + "    >> " + pname + " = " + serverProperties.getProperty(pname));
			}
			logger.debug("Server properties loaded:" + propertyList.toString());
		}
		
		logger.trace("parseServerProperties <<<");
				
		return status;
	}

	private int loadConfigValues() throws IllegalStateException {
		
		logger.trace("loadConfigValues >>>");
		
		int status = SUCCESS;
		
		// Both flags are set only by successful parse steps; otherwise this throws rather than
		// resolving values from an empty DOM or table.
		if (xmlLoaded && propertiesLoaded) {
			shutdownPort = getConfigFileValue("/Server", "port");
			connectorPort = getConfigFileValue("/Server/Service/Connector", "port");
			redirectPort = getConfigFileValue("/Server/Service/Connector", "redirectPort"); 
			proxyName = getConfigFileValue("/Server/Service/Connector", "proxyName");
			proxyPort = getConfigFileValue("/Server/Service/Connector", "proxyPort");
			defaultHost = getConfigFileValue("/Server/Service/Engine", "defaultHost");
			hostName = getConfigFileValue("/Server/Service/Engine/Host", "name");
			// Passing a filter value makes every Valve under the Host get checked, not just the
			// first; any match yields a non-empty className and sets healthValve.
			String attributeValue = getAttribute("/Server/Service/Engine/Host/Valve", "className", "org.apache.catalina.valves.HealthCheckValve");
			healthValve = (attributeValue != null) ? true : false;
			attributeValue = getConfigFileValue("/Server/Service/Connector", "SSLEnabled");
			sslEnabled = (attributeValue != null && attributeValue.equalsIgnoreCase("true")) ? true : false;

			logger.debug("shutdownPort  = /Server - port                                       = " + shutdownPort);
			logger.debug("connectorPort = /Server/Service/Connector - port                     = " + connectorPort);
			logger.debug("redirectPort  = /Server/Service/Connector - redirectPort             = " + redirectPort);
			logger.debug("proxyName     = /Server/Service/Connector - proxyName                = " + proxyName);
			logger.debug("proxyPort     = /Server/Service/Connector - proxyPort                = " + proxyPort);
			logger.debug("defaultHost   = /Server/Service/Engine - defaultHost                 = " + defaultHost);
			logger.debug("hostName      = /Server/Service/Engine/Host - name                   = " + hostName);
			logger.debug("healthValve   = /Server/Service/Engine/Host/Valve - HealthCheckValve = " + healthValve);
			logger.debug("sslEnabled    = /Server/Service/Connector - SSLEnabled               = " + sslEnabled);

			logger.trace("loadConfigValues <<<");
		}
		else {
			 throw new IllegalStateException("The server's XMl and property files must both be loaded before configuration values are resolved");
		}
		
		return status;
	}

	private String getConfigFileValue(String xPathStr, String attribute) {
		
		logger.trace("getConfigFileValue >>>");
		
		String attributeValue = getAttribute(xPathStr, attribute, null);
		
		// String.matches requires the whole value to match, so "${ssl.port}" counts as a reference
		// but "8${x}" does not. substring(2, length-1) strips the ${ and } to leave "ssl.port" as
		// the catalina.properties key.
		if (attributeValue != null && attributeValue.matches("\\$\\{.*\\}")) {
			logger.debug("Attribute in XML is a property reference: " + attributeValue);
			// The attribute value is a property reference
			attributeValue = attributeValue.substring(2, attributeValue.length() - 1);
			String propertyValue = serverProperties.getProperty(attributeValue);
			// On a miss, the bare key, for example "ssl.port", stays in attributeValue and is what
			// gets returned.
			if (propertyValue == null) {
				logger.error("Server XML property reference could not be resolved");
				logger.error("Unresolved refernece " + xPathStr + " :: " + attribute + " = " + attributeValue);
			} else {
				attributeValue = propertyValue;
			}
		}
		
		if (logger.isDebugEnabled()) {
			if (attributeValue != null && attributeValue.length() > 0) {
				logger.debug("Found " + attribute + " = " + attributeValue );
			}
			else {
				logger.debug("Attribute " + attribute + " not found" );
			}
		}

		logger.trace("getConfigFileValue <<<");
		
		// A resolved property that is empty also comes back as null.
		return (attributeValue != null && attributeValue.length() > 0) ? attributeValue : null;
	}

}
