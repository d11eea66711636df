/*
 * Loads a properties file of execution settings through loadProperties and then serves lookups
 * from it: getProperty returns raw strings, and four timeout getters read named second counts
 * through it and parse them into ints. Every getter checks the shared propertiesLoaded flag, so
 * loadProperties must run first. Before that, each getter logs an error and returns the public
 * not-found value, which is null for strings and -1 for ints.
 */
package com.ralnoro.vfabrictcsvr.execution;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionProperties {

	private static Logger logger = LogManager.getLogger(ExecutionProperties.class);

	/**
	 * Filled by loadProperties; a second load adds to or overwrites keys already present, since
	 * Properties.load merges into the existing table.
	 */
	private Properties execProperties = new Properties();

	private boolean propertiesLoaded = false;
	
	/**
	 * Returned by the int getters when nothing was loaded or the key is absent, so a configured
	 * value of -1 can't be told apart from it.
	 */
	public int EXEC_INT_PROPERTY_NOT_FOUND = -1;
	
	public String EXEC_STR_PROPERTY_NOT_FOUND = null;

	// Public Interface
	
	public void loadProperties (String propertyFileName) {
		
		logger.trace("loadProperties >>>");
		logger.debug("propertyFile = " +  propertyFileName);
		
		if (propertyFileName == null) {
			logger.warn("Invalid properties file argument");
		}
		else {
			try (FileInputStream fileInput = new FileInputStream(propertyFileName)) {
				execProperties.load(fileInput);
			} 
			catch (FileNotFoundException ex) {
				logger.debug("Properties file " + propertyFileName + " was not found");
			} 
			catch (IOException ex) {
				logger.warn("Failed to read properties from " + propertyFileName);
			} 
			
			// Set even when the file was missing or unreadable, so later getters treat the empty
			// table as loaded and return null or -1 per key instead of logging the not-loaded
			// error.
			propertiesLoaded = true;
			
			if (logger.isDebugEnabled()) {
				Enumeration<?> propertyName = execProperties.propertyNames();
				StringBuilder propertyList = new StringBuilder();

				while (propertyName.hasMoreElements()) {
					String pname = (String) propertyName.nextElement();
					propertyList.append(System.lineSeparator() + "   >> " + pname + " = "
							+ execProperties.getProperty(pname));
				}
			
				logger.debug("Properties loaded:" + propertyList.toString());
			}
		}
		
		logger.trace("loadProperties <<<");
		return;
		
	}
	
	public String getProperty(String pname) {
		
		String rvalue = EXEC_STR_PROPERTY_NOT_FOUND;
		
		if (! propertiesLoaded) {
			logger.error("The properties have not been loaded");
		}
		else {
			// An unknown key also yields null, the same value returned when nothing was loaded.
			rvalue = execProperties.getProperty(pname);
		}
		
		return rvalue;
	}
	
	public int getServiceStopTimeout() {
		
		int rvalue = EXEC_INT_PROPERTY_NOT_FOUND;
		
		if (! propertiesLoaded) {
			logger.error("The properties have not been loaded");
		}
		else {
			String pvalue = getProperty("SecondsWaitForWindowsServiceStop");
			if (pvalue != null) {
				// A non-numeric value such as "30s" makes Integer.valueOf throw
				// NumberFormatException out to the caller; "30" gives 30.
				rvalue = Integer.valueOf(pvalue);
			}
		}
		
		return rvalue;
	}
	
	public int getServiceDeleteTimeout() {
		
		int rvalue = EXEC_INT_PROPERTY_NOT_FOUND;
		
		if (! propertiesLoaded) {
			logger.error("The properties have not been loaded");
		}
		else {
			String pvalue = getProperty("SecondsWaitForWindowsServiceDelete");
			if (pvalue != null) {
				rvalue = Integer.valueOf(pvalue);
			}
		}
		
		return rvalue;
	}
	
	public int getProcessStartTimeout() {
		
		int rvalue = EXEC_INT_PROPERTY_NOT_FOUND;
		
		if (! propertiesLoaded) {
			logger.error("The properties have not been loaded");
		}
		else {
			String pvalue = getProperty("SecondsWaitForServerStart");
			if (pvalue != null) {
				rvalue = Integer.valueOf(pvalue);
			}
		}
		
		return rvalue;
	}
	
	public int getProcessStopTimeout() {
		
		int rvalue = EXEC_INT_PROPERTY_NOT_FOUND;
		
		if (! propertiesLoaded) {
			logger.error("The properties have not been loaded");
		}
		else {
			String pvalue = getProperty("SecondsWaitForServerStop");
			if (pvalue != null) {
				rvalue = Integer.valueOf(pvalue);
			}
		}
		
		return rvalue;
	}

}
