package com.ralnoro.vfabrictcsvr.decoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.IntrospectionUtils;

/**********************************************************************/

/**
 * The PropertyDecoder implements the PropertySource interface and provides
 * the ability to decode encrypted properties in the property file.
 * An encrypted property must contain the tag "sasmtr01:" in front of the
 * actual value within the property file.
 * 
 *  In addition to decoding properties from the property file, the class can
 *  also be used as a utility analyzer to generate encrypted property values
 *  and decrypt encoded property values offline.  The methods that support
 *  offline encoding and property value analysis is provided as public
 *  methods.
 *
 */
public class PropertyDecoder 
  implements IntrospectionUtils.PropertySource {
	
	private static Logger logger = 
			LogManager.getLogger(PropertyDecoder.class);
	private File propertiesFile = null;
	private Properties fileProperties = new Properties();
	private String storedPassword;
	
	/**
     * The system property key to obtain the file name containing the
     * password to decode the encrypted properties within the property file.
     */
    public static final String PASSPHRASE_FILE =
        PropertyDecoder.class.getName() + ".passphrase.file";

    /**
     * The system property key to obtain the property file name.  It is
     * required that this is a system property.
     */
    public static final String PROPERTIES_FILE =
        PropertyDecoder.class.getName() + ".properties.file";
	
	/**********************************************************************/

    /**
     * The PropertySource interface is used to separate the source of the
     * property value from the consumer of the property value.  This allows
     * the source to be changed without having to modify the consumer.  This
     * source class simply returns the property values using the system
     * property() method.
     */
    private static class SystemPropertySource
        implements IntrospectionUtils.PropertySource {
        @Override
        public String getProperty(String key) {
            return System.getProperty(key);
        }
    }
    
    /**********************************************************************/

    /**
     * This is the PropertyDecoder constructor.  This will log the current
     * system properties if the logger level is set to debug.
     */
    public PropertyDecoder() {
    	logger.trace("PropertyDecoder >>>");

        // Dumps every system property at debug level, including any secrets stored in them.
        if (logger.isDebugEnabled()) {
            logger.debug("System properties are:" +
                         System.getProperty("line.separator") + 
                         getSystemPropertiesList());
        }

        logger.trace("PropertyDecoder <<<");
    }

    /**********************************************************************/

    /**
     * Get a list of system properties.
     * 
     * @return A string representation of a list of system properties
     */
    private String getSystemPropertiesList() {
        logger.trace("getSystemPropertiesList >>>");

        StringBuilder properties = new StringBuilder();
        Properties allProperties = System.getProperties();
        Set<String> propertyNameList = allProperties.stringPropertyNames();

        /*
         * Process each system property whose value is not null
         */
        for (String propertyName : propertyNameList) {
            // The value is read again from System, so a property removed since stringPropertyNames
            // was taken yields null and is skipped.
            String propertyValue = System.getProperty(propertyName);

            if (propertyValue != null) {
                properties.append("   >> " + propertyName + " = " +
                                  propertyValue +
                                  System.getProperty("line.separator"));
            }
        }

        logger.trace("getSystemPropertiesList <<<");
        return properties.toString();
    }

    /**********************************************************************/

    /**
     * Try to get the property file name from the system property defined
     * by PROPERTIES_FILE.  If the property is not defined, default the
     * property file name, set the PROPERTIES_FILE system property, then
     * try to retrieve the property file name again.
     * 
     * If the name is retrieved, then open and process the contents of the
     * file.
     * 
     * @return A boolean value indicating the success or failure to retrieve
     *         and decode the properties file.  A "true" value indicates the
     *         success of the property file name retrieval and property decode
     *         processing.
     */
    private boolean getPropertiesFile() {
        logger.trace("getPropertiesFile >>>");

        boolean success = true;

        if (propertiesFile == null) {
        	
        	/*
        	 * Get the name of the property file
        	 */
            String propertiesFileName =
                System.getProperty(PROPERTIES_FILE);

            /*
             * If a properties file name is not defined, set the default
             * property file name.
             */
            if (propertiesFileName == null || propertiesFileName.isEmpty()) {
                logger.warn("No property file name defined");
                logger.warn("Defaulting the property file name to " +
                            "${catalina.base}/conf/catalina.properties");
                // The default is stored back into the system properties, so later readers of
                // PROPERTIES_FILE see the same unexpanded path.
                System.setProperty(PROPERTIES_FILE,
                    "${catalina.base}/conf/catalina.properties");

                propertiesFileName = System.getProperty(PROPERTIES_FILE);
            }

            /*
             * If a property file can be obtained, create a file handle then
             * initialize the handle for processing the properties.
             */
            if (success) {
                // Expands ${...} tags such as ${catalina.base} from system properties only. The
                // default set just above relies on this expansion.
                propertiesFileName =
                    IntrospectionUtils.replaceProperties(
                        propertiesFileName, null,
                        new IntrospectionUtils.PropertySource[] {
                            new SystemPropertySource()}, null);
                File newPropertiesFile = new File(propertiesFileName);

                try {
                    fileInit(newPropertiesFile);
                }

                catch (Exception exc) {
                    logger.error(exc);
                    logger.error("Failed to initialize the property file " +
                                 "decoder");
                    success = false;
                }
            }
        }

        logger.trace("getPropertiesFile <<<");
        return success;
    }

    /**********************************************************************/

    /**
     * This method is called once per instance to retrieve the property
     * file and password file that is used for decryption.
     * 
     * @param propertiesFileArg The property file that contains encrypted
     *                          properties
     *                          
     * @exception Exception unrecoverable error during initialization based
     *                      on an invalid property file argument or inability
     *                      to access the stored password
     */
    private void fileInit(File propertiesFileArg)
        throws Exception {
        logger.trace("fileInit >>>");

        int status = 0;

        if (propertiesFileArg == null) {
            logger.error("Invalid property file argument");
        }

        else {
        	// Assigned before loading, so propertiesFile is non-null even when loading or reading
        	// the password fails. getProperty then never retries.
        	propertiesFile = propertiesFileArg;
        	
        	/*
             * Retrieve the properties from the file
             */
        	logger.debug("Properties file name: " + 
            		     propertiesFileArg.getCanonicalPath());
                
            try {
                loadProperties(propertiesFileArg);

                /*
                 * Make property substitutions.
                 */
                resolveSubstitutions();
            }
            
            catch (IOException exc) {
                logger.error(exc);
                status = -1;
                throw new IOException("Unable to retrieve properties");
            }
            
            /*
             * If the properties are loaded, retrieve the file name containing
             * the password used to decrypt the encrypted properties.
             */
            if (status == 0) {
                logger.debug("Passphrase property: " + PASSPHRASE_FILE);

                /*
                 * If the password file name is not defined, throw an
                 * exception.
                 */
                String passwordFileName = getProperty(PASSPHRASE_FILE);
                if (passwordFileName == null || passwordFileName.isEmpty()) {
                    throw new IOException("Password file name property " +
                        PASSPHRASE_FILE + " is not defined in " +
                        propertiesFileArg);
                }

                /*
                 * If the file name is defined, try to load the contents of
                 * the password file.
                 */
                try {
                	File passwordFile = new File(passwordFileName);
                    loadEncryptionPassword(passwordFile);
                }
                
                catch (IOException exc) {
                    logger.error(exc);
                    status = -1;
                    throw new IOException("Unable to retrieve password");
                }
            }
        }
        
        logger.trace("fileInit <<<");
    }
    
    /**********************************************************************/
    
    /**
     * Reads the properties from the filesystem file and stores them in a
     * properties list object for later retrieval.
     * 
     * @param propertiesSource The file containing the properties
     * 
     * @exception Exception unrecoverable error during property retrieval
     */
    private void loadProperties(File propertiesSource)
    	throws Exception {
        logger.trace("loadProperties >>>");

    	/*
    	 * The properties source must not be null
    	 */
    	if (propertiesSource == null) {
    		 throw new IOException("Invalid property file argument");
    	}
    	
    	/*
    	 * If the properties file does not exist, throw an exception.
    	 */
    	String propertiesFileName = propertiesSource.getPath();
    	if (propertiesSource.exists() && propertiesSource.isFile()) {
    		 
    		 /*
    		  * If the file exists, but cannot be read, throw an exception.
    		  */
    		 if (!propertiesSource.canRead()) {
    			 throw new IOException("Unable to read properties file: " +
    					               propertiesFileName);
    		 }
    	}
    	else {
    		throw new IOException("Properties file does not exist: " +
		                           propertiesFileName);
    	}
    	
    	/*
    	 * Load the properties from the file.
    	 */
    	FileInputStream inputStream = null;
    	try {
    		inputStream =
                new FileInputStream(propertiesSource);
        	fileProperties.load(inputStream);
     	}
    	catch (IOException exc) {
    		logger.error(exc);
    		 throw new IOException("Unable to read properties file: " +
                                   propertiesFileName);
     	}
    	finally {
             if (inputStream != null) {
                 try {
                     inputStream.close();
                 }
                 catch (IOException exc) {
                    logger.error(exc);
                    // Throwing from finally replaces any exception already propagating from the
                    // load.
                    throw new IOException("Failed to close input stream" +
                                          " for file: " + propertiesFileName);
                 }
             }
        }

        logger.trace("loadProperties <<<");
    }
    
    /**********************************************************************/
    
    /**
     * Iterates through the properties list searching for substitution tags.
     * If property name is found within the tag, the value of the property is
     * substituted for the property name.
     */
    private void resolveSubstitutions() {
        logger.trace("resolveSubstitutions >>>");

        IntrospectionUtils.PropertySource[] propertySources =
        	 new IntrospectionUtils.PropertySource[] {
        	     new SystemPropertySource()};
        Set<String> propertyNameList = fileProperties.stringPropertyNames();

        /*
         * Process each file property whose value is not null
         */
        for (String propertyName : propertyNameList) {
        	String propertyValue = fileProperties.getProperty(propertyName);

            if (propertyValue != null) {
            	try {
            		String newValue =
    		            IntrospectionUtils.replaceProperties(propertyValue,
    		            	null, propertySources);
		            // A value is rewritten only when expansion changed it, which keeps unchanged
		            // entries and the debug log minimal.
		            if (!propertyValue.equals(newValue)) {
		            	fileProperties.setProperty(propertyName, newValue);
		            	logger.debug("Original value of " + 
		            			     propertyName + " was " + propertyValue);
		            	logger.debug("New value of " + propertyName + 
		            			                   " is " +
		            	             fileProperties.getProperty(propertyName));
		            }
            	}
            	catch (Exception exc) {
            		// A failing value is logged and left unexpanded, and the loop goes on to the
            		// other properties.
            		logger.error(exc);
            		logger.error("Failed to resolve substitution tags in: " + 
            			                 propertyName + " = " + propertyValue);
            	}
            }
        }

        logger.trace("resolveSubstitutions <<<");
    }
    
    /**********************************************************************/
    
    /**
     * The password used to encrypt and decrypt property values is read from
     * the file defined by the PASSPHRASE_FILE property.  If defined, this
     * password file contains a line consisting of a plain text password that
     * is used to decrypt the encrypted property values.  The password is
     * defined as a plain-text value in the file.
     * 
     * @param passwordSource Password file containing the weakly protected
     *                       passphrase
     * 
     * @exception Exception unrecoverable error during password retrieval
     */
    public void loadEncryptionPassword(File passwordSource)
    	throws Exception {
        logger.trace("loadEncryptionPassword >>>");

    	/*
    	 * The password source must not be null
    	 */
    	if (passwordSource == null) {
    		 throw new IOException("Invalid password file argument");
    	}
    	
    	/*
    	 * If the file containing the encryption password does not exist, 
    	 * throw an exception.
    	 */
    	String passwordFileName = passwordSource.getPath();
    	if (passwordSource.exists() && passwordSource.isFile()) {
    		 
    		 /*
    		  * If the file exists, but cannot be read, throw an exception.
    		  */
    		 if (!passwordSource.canRead()) {
    			 throw new IOException("Unable to read encryption " + 
    	                               "password file: " + passwordFileName);
    		 }
    	}
    	else {
    		throw new IOException("Encryption password file does not exist: " +
		                           passwordFileName);
    	}
    	
    	/*
    	 * Read the first line of the file as the stored password.
    	 */
    	FileInputStream inputStream = null;
    	BufferedReader reader = null;
    	try {
    		inputStream =
	             new FileInputStream(passwordSource);
	         InputStreamReader streamReader =
	             new InputStreamReader(inputStream, "UTF-8");
	         reader = new BufferedReader(streamReader);
	         // Only the first line is the password, without its line terminator. An empty file
	         // leaves storedPassword null, and the decode and encode overloads that use it then
	         // throw IllegalArgumentException.
	         storedPassword = reader.readLine();
     	}
    	catch (IOException exc) {
    		 logger.error(exc);
    		 throw new IOException("Unable to read encryption password " +
                                   "file: " + passwordFileName);
     	}
    	finally {
            // Closing the reader also closes the wrapped stream. If the reader was never built,
            // inputStream is left open.
            if (reader != null) {
                 try {
                     reader.close();
                 }
                 catch (IOException exc) {
                    logger.error(exc);
                    throw new IOException("Failed to close stream reader" +
                                          " for file: " + passwordFileName);
                 }
             }
        }
    	
	    logger.trace("loadEncryptionPassword <<<");
    }
    
    /*******************************************************************/

    /**
     * Encrypts the passed in text using the properties from the indicated
     * configuration name and the stored password and returns the encrypted 
     * property value.  This version can be used to perform encryption of
     * property values offline when the stored password is defined on the
     * system.
     *
     * @param configName Name of the encryption properties to be used for
     *                   the encryption
     * @param plainText Text to be encrypted
     *
     * @return The encrypted value.  The encoded text contains the encoding
     *         properties configuration name along with an encrypted binary
     *         vector containing the encrypted text in Base64 form.
     *
     * @exception Exception unrecoverable error during encoding
     *
     * @exception IllegalArgumentException an input value is missing
     */
    public String encodeProperty(String configName, String plainText)
        throws Exception {
        // storedPassword is set only after loadEncryptionPassword has run. Before that this throws
        // IllegalArgumentException for a missing password.
        return encodeProperty(configName, storedPassword, plainText);
    }

    /**********************************************************************/

    /**
     * Encrypts the passed in property value using the properties from the
     * indicated configuration name and the encryption password passed into the
     * method.
     * 
     * @param configName Name of the encryption properties to be used for
     *                   the encryption
     * @param encryptionPassword Password used to encrypt the property
     * @param plainText Text to be encrypted
     *
     * @return The encrypted value.  The encoded text contains the encoding
     *         properties configuration name along with an encrypted binary
     *         vector containing the encrypted text in Base64 form.
     *
     * @exception Exception unrecoverable error during encoding
     *
     * @exception IllegalArgumentException an input value is missing
     */
    public String encodeProperty(String configName,
                                 String encryptionPassword,
                                 String plainText)
        throws Exception {
        logger.trace("encodeProperty >>>");

        boolean success = true;
        
        /*
         * Neither the configuration name, the password, nor the value is automatically
         * defaulted if unspecified.  It is assumed that these will be specified in the 
         * calling routine.
         */
        if (configName == null || configName.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encoding configuration " +
                             "name is required and cannot be empty");
       }
        if (encryptionPassword == null || encryptionPassword.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encryption password " +
                                               "is required and cannot be empty");
        }
        if (plainText == null || plainText.isEmpty()) {
        	success = false;
            throw new IllegalArgumentException("A value to be encoded is " +
                             "required and cannot be empty");
        }

        String encodedText = "";

        EncryptDecrypt encryptHandle = new EncryptDecrypt("Encrypt_Property");
        
        /*
         * Initialize the encryption handle
         */
        try {
        	encryptHandle.initConfig(configName);
        }
        
        catch (Exception exc) {
        	success = false;
            logger.error(exc);
            // The cause is logged and not chained; callers only see this generic message.
            throw new Exception("Failed to initialize an encryption handle");
        }

        /*
         * Encrypt the value and encode the result and HMAC authentication code
         */
        if (success) {
        	byte[] cipherText = 
        			encryptHandle.encryptData(encryptionPassword, plainText);
        	byte[] hmacVector = 
        			encryptHandle.createHMAC(encryptionPassword, cipherText);
        	
        	/*
        	 * Create a byte array to hold the encoded text and authentication 
        	 * code prior to Base64 encoding.  The encoded text must be Base64
        	 * decoded prior to use.
        	 */
        	int encBlockSize = encryptHandle.getAlgorithmBlockSize();
        	int hmacBlockSize = encryptHandle.getHMACBlockSize();
        	// The layout is salt, init vector, HMAC salt (one encryption block each), then the
        	// cipher text, then the HMAC. getDecodedValue slices the bytes back out in exactly
        	// this order and at these sizes, so both methods must change together. For example,
        	// with a block size of 16, an HMAC size of 32 and 32 bytes of cipher text, the vector
        	// is 48 + 32 + 32 = 112 bytes.
        	byte[] propertyVector =
                new byte[(3 * encBlockSize) +
                         cipherText.length + hmacBlockSize];
            int offset = 0;

        	/*
        	 * If the log level is at debug, log the contents of the various
        	 * elements that are encrypted and authenticated.
        	 */
            if (logger.isDebugEnabled()) {
            	logger.debug("Salt vector = " + 
            			        toHexString(encryptHandle.getSaltVector()));
            	logger.debug("Init vector = " +
                                toHexString(encryptHandle.getInitVector()));
            	logger.debug("HMAC salt   = " + 
                                toHexString(encryptHandle.getHMACSaltVector()));
            	logger.debug("Cipher text = " +
                                toHexString(cipherText, encBlockSize));
            	logger.debug("HMAC vector = " +
                                toHexString(hmacVector, encBlockSize));
            }
        	
            /*
             * Copy the elements to be Base64 encoded into the byte array.
             * The encryption parameters must be copied prior to the encoded 
             * value vector.
             */
            System.arraycopy(encryptHandle.getSaltVector(), 0,
                             propertyVector, offset, encBlockSize);
            offset += encBlockSize;
            System.arraycopy(encryptHandle.getInitVector(), 0,
                             propertyVector, offset, encBlockSize);
            offset += encBlockSize;
            System.arraycopy(encryptHandle.getHMACSaltVector(), 0,
                             propertyVector, offset, encBlockSize);
            offset += encBlockSize;
            System.arraycopy(cipherText, 0,
                             propertyVector, offset, cipherText.length);
            offset += cipherText.length;
            // Only hmacBlockSize bytes of the HMAC are stored; when the HMAC is longer, the rest
            // is dropped, which is why decoding compares a truncated copy.
            System.arraycopy(hmacVector, 0,
                             propertyVector, offset, hmacBlockSize);

            if (logger.isDebugEnabled()) {
            	logger.debug("Property vector = " +
                        toHexString(propertyVector, encBlockSize));
            }

            /*
             * Base64 encode the encoding parameters, value vector, and 
             * HMAC vector.  The final encrypted value is the 
             * encoded vector prepended with the encryption configuration
             * name and a colon.  
             */
            byte[] encodedBytes =
            	Base64.encodeBase64(propertyVector);
            // Base64 output is ASCII, so the platform default charset decodes it unchanged.
            encodedText = new String(encodedBytes);
        }
        
        logger.trace("encodeProperty <<<");
        // The result has the form "<config name>:<Base64>". decodeProperty and getProperty split
        // on the first colon, so a configuration name must not itself contain a colon.
        return encryptHandle.getEncryptionConfigName() + ":" + encodedText;
    }
    
    /*******************************************************************/

    /**
     * Decrypts the passed in text using the encryption properties from the
     * indicated configuration name and the stored password and returns the
     * decoded property value.  This version can be used to decrypt property
     * values offline when the stored password is defined on the system.
     *
     * @param configName Name of the encryption properties to be used for
     *                   the decryption
     * @param encodedText Text to be decrypted.  The text must be encoded in
     *                    the form containing the encryption configuration
     *                    name and the encoded text in Base64 form.
     *
     * @return The decrypted value
     *
     * @exception Exception unrecoverable error during decoding
     *
     * @exception IllegalArgumentException an input value is missing
     */
    public String decodeProperty(String configName, String encodedText)
        throws Exception {
        return decodeProperty(configName, storedPassword, encodedText);
    }

    /**********************************************************************/

    /**
     * Decrypts the passed in text using the encryption properties from the
     * indicated configuration name and the encryption password passed into the
     * method.
     * 
     * @param configName Name of the encryption properties to be used for
     *                   the decryption
     * @param encryptionPassword Password used to decrypt the encoded value
     * @param encodedText Text to be decrypted.  The text must be encoded in
     *                    the form containing the encryption configuration
     *                    name and the encoded text in Base64 form.
     *
     * @return The decrypted value
     *
     * @exception Exception unrecoverable error during decoding
     *
     * @exception IllegalArgumentException an input value is missing
     */
    public String decodeProperty(String configName,
                                 String encryptionPassword,
                                 String encodedText)
        throws Exception {
        logger.trace("decodeProperty >>>");

        boolean success = true;
        
        /*
         * Neither the configuration name, the password, nor the value is automatically
         * defaulted if unspecified.  It is assumed that these will be specified in the 
         * calling routine.
         */
        if (configName == null || configName.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encoding configuration " +
                             "name is required and cannot be empty");
        }
        if (encryptionPassword == null || encryptionPassword.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encryption password " +
                                               "is required and cannot be empty");
        }
        if (encodedText == null || encodedText.isEmpty()) {
        	success = false;
            throw new IllegalArgumentException("A value to be decoded is " +
                             "required and cannot be empty");
        }
        
        String decodedPropertyValue = null;
    
        /*
    	 * If the property value contains the encryption identifier, the
    	 * value is encrypted and its value needs to be retrieved using
    	 * the decrypt methods.
    	 */
    	int offset = encodedText.indexOf(':');
    	String encryptionConfigName = encodedText.substring(0, offset);
    	// Only the "sasmtr01" configuration is accepted here, even though encodeProperty takes any
    	// configuration name.
    	if (encryptionConfigName.equals("sasmtr01")) {
        
        /*
         * Decode the value following the colon
         */
        if (success) {
        	encodedText = encodedText.substring(offset + 1, 
                    encodedText.length());
        	decodedPropertyValue =
        			getDecodedValue(encryptionConfigName, encryptionPassword, encodedText);
        }
    	}
    	else {
    		success = false;
    		throw new Exception("Unrecognized encryption configuration: " +
                                encryptionConfigName);
    	}
        
        logger.trace("decodeProperty <<<");
        return decodedPropertyValue;
    }
    
    /**********************************************************************/
    
    /**
     * Decrypts the property value using the passed in encryption password
     * and returns the decoded value.
     * 
     * @param encryptionConfigName Name of the encryption configuration to
     *                             be used for decoding the value
     * @param encryptionPassword Password used to encrypt the property
     * @param encodedText The encoded property value in the form Base64
     *                    
     * @return The decoded property value or null if an error occurred
     */
    private String getDecodedValue(String encryptionConfigName,
    		                       String encryptionPassword,
    		                       String encodedText) {
        logger.trace("getDecodedValue >>>");

        boolean success = true;
        
        if (encryptionConfigName == null || encryptionConfigName.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encoding configuration " +
                             "name is required and cannot be empty");
        }
        // Reached with a null storedPassword from getProperty when the passphrase file had no
        // first line.
        if (encryptionPassword == null || encryptionPassword.isEmpty()) {
        	success = false;
        	throw new IllegalArgumentException("An encryption password " +
                                               "is required and cannot be empty");
        }
        if (encodedText == null || encodedText.isEmpty()) {
        	success = false;
            throw new IllegalArgumentException("A value to be decoded is " +
                             "required and cannot be empty");
        }
        
        String decodedText = null;
       
        // A fresh handle per value avoids carrying salts or vectors over from an earlier decode.
        EncryptDecrypt decryptHandle = new EncryptDecrypt("Decrypt_Value");
        
        /*
         * Initialize the encryption handle
         */
        try {
        	decryptHandle.initConfig(encryptionConfigName);
        }
        
        catch (Exception exc) {
        	// Unlike encodeProperty, a failed initialization is not thrown here; the method
        	// returns null.
        	success = false;
            logger.error(exc);
            logger.error("Failed to initialize a decryption handle");
        }

        /*
         * Decrypt the value
         */
        if (success) {
        	/*
        	 * Convert the Base64 encrypted property value to a byte array.
        	 */
        	byte[] propertyVector = 
        			Base64.decodeBase64(encodedText);
        	
        	/*
        	 * Get the salt vector used to create the encryption key, the
        	 * initialization vector, the salt vector used to construct the
        	 * HMAC key, the cipher text, and the authentication code.
        	 */
        	int encBlockSize = decryptHandle.getAlgorithmBlockSize();
        	int hmacBlockSize = decryptHandle.getHMACBlockSize();
        	
        	byte[] saltVector = new byte[encBlockSize];
        	System.arraycopy(propertyVector, 0, saltVector,
        			         0, encBlockSize);
        	byte[] initVector = new byte[encBlockSize];
        	System.arraycopy(propertyVector, encBlockSize,
                             initVector, 0, encBlockSize);
        	byte[] hmacSaltVector = new byte[encBlockSize];
        	System.arraycopy(propertyVector, encBlockSize * 2,
                             hmacSaltVector, 0, encBlockSize);
        	// Bytes between the three leading parameter blocks and the trailing HMAC are the
        	// cipher text. For example, with a block size of 16 and an HMAC size of 32, an 80-byte
        	// vector leaves 80 - 48 - 32 = 0 bytes, and a 112-byte vector leaves 32. A decoded
        	// vector shorter than 3 * encBlockSize + hmacBlockSize gives a negative size, so the
        	// array allocation throws.
        	int valueVectorSize =
        		propertyVector.length -
        		(3 * encBlockSize) -
        		hmacBlockSize;
        	byte[] valueVector = new byte[valueVectorSize];
        	System.arraycopy(propertyVector, 3 * encBlockSize,
                             valueVector, 0, valueVectorSize);
        	byte[] hmacVector = new byte[hmacBlockSize];
        	System.arraycopy(propertyVector,
        			         propertyVector.length - hmacBlockSize,
                             hmacVector, 0,
                             hmacBlockSize);
        	
        	/*
        	 * Log the vector values if the log level is at debug.
        	 */
            if (logger.isDebugEnabled()) {
            	logger.debug("Salt vector = " +
            			     toHexString(saltVector));
            	logger.debug("Init vector = " + 
            			     toHexString(initVector));
            	logger.debug("HMAC salt   = " +
            			     toHexString(hmacSaltVector));
            	logger.debug("Cipher text = " +
            			     toHexString(valueVector, encBlockSize));
            	logger.debug("HMAC vector = " +
            			     toHexString(hmacVector, encBlockSize));
            }
        	
        	/*
        	 * Use the salt vector and the initialization vector to create
        	 * a new encryption key for this value.  Decrypt the value
        	 * using the new encryption key.
        	 */
        	decryptHandle.setSaltVector(saltVector);
        	decryptHandle.setInitVector(initVector);
        	decryptHandle.setHMACSaltVector(hmacSaltVector);
        	
        	/*
        	 * Create a HMAC vector.  If it compares, then proceed with 
        	 * decoding the value.  Otherwise log an error.  Only the
        	 * embedded portion of the computed code is compared.
        	 */
        	byte[] compVector =
        		decryptHandle.createHMAC(encryptionPassword, valueVector);
        	logger.debug("HMAC comp   = " +
       			         toHexString(compVector, encBlockSize));
        	// The computed code may be longer than the embedded one, so only its first
        	// hmacBlockSize bytes are compared. MessageDigest.isEqual compares the arrays as a
        	// whole rather than returning at the first differing byte. On a mismatch nothing is
        	// decrypted and null is returned.
        	if (!MessageDigest.isEqual(
        	        Arrays.copyOf(compVector, hmacBlockSize), hmacVector)) {
        		logger.error("The value is corrupted.  The " +
        				      "authentication code for the" +
                              "value does not match the embedded " +
        				      "authentication code");
        	}
        	else {
            	decodedText = 
            			decryptHandle.decryptData(encryptionPassword, valueVector);
            	// An empty decryption result is treated as a failure and logged, although the
            	// empty string is still returned.
            	if (decodedText == null || decodedText.isEmpty()) {
            		success = false;
            		logger.error("The value could not be decrypted");
            	}
        	}
        }
        
        logger.trace("getDecodedValue <<<");
        return decodedText;
    }
    
    /**********************************************************************/

    /**
     * Retrieve the value of a property.  The properties are retrieved from
     * the properties file, which is located upon the first retrieval.  If the
     * property value is not encrypted, then the value is simply returned.  If
     * the property value is encrypted, it must be prefixed with the encryption
     * identifier "sasmtr01:".  If a value is encrypted, it must be decrypted
     * prior to being returned.
     * 
     * This method prevents the caller from having knowledge that any property
     * is encrypted.
     * 
     * @param propertyKey The key of the property to be retrieved
     * @return The property value or null if not found
     */
    @Override
    public String getProperty(String propertyKey) {
        logger.trace("getProperty >>>");
        logger.debug("propertyKey = " + propertyKey);

        boolean success = true;
        String decodedPropertyValue = null;

        /*
         * The location of property files may vary depending on the execution
         * platform.  Determine the location of the property files upon the
         * first retrieval attempt.
         */
        if (propertiesFile == null) {
            success = getPropertiesFile();
        }
        
        if (success) {
	        /*
	    	 * If the property key is not defined, log an error.
	    	 */
	        if (propertyKey == null) {
	    		logger.error("Invalid property key argument");
	    		success = false;
	    	}
	    	else {
	    		String propertyValue = fileProperties.getProperty(propertyKey);
	    		logger.debug("Property value = " + propertyValue);
	    		
	    		/*
	    		 * If the property is not found, log a debug message.  If the
	    		 * value is found but not encrypted, return the property value.
	    		 */
	            if (propertyValue == null) {
	                logger.debug("Property value not found for key: " + 
	                             propertyKey);
	            }
	
	            else if (propertyValue.startsWith("sasmtr01:")) {
	            	
	            	/*
	            	 * Extract the encryption configuration name.  The configuration
	            	 * name will always be terminated by a colon.
	            	 */
	    	    	int offset = propertyValue.indexOf(':');
	    	    	String encryptConfigName = propertyValue.substring(0, offset);
	            	propertyValue = propertyValue.substring(offset + 1,
                            propertyValue.length());
	            	
	            	/*
	            	 * Get the decoded property value.
	            	 */
	            	decodedPropertyValue =
	            			getDecodedValue(encryptConfigName, storedPassword, propertyValue);
	            }
	            else {
	            	// Values without the prefix are returned as loaded, after system-property
	            	// substitution.
	            	decodedPropertyValue = propertyValue;
	            }
	    	}
        }

        logger.trace("getProperty <<<");
        return decodedPropertyValue;
    }
    
    /**********************************************************************/

    /**
     * Compute the number of Base64 characters required to encode a value of
     * the specified block size.
     * 
     * @param blockSize Size of value or block
     * @return The number of required Base64 characters
     */
    private int base64CharPerBlock(int blockSize) {
        // Four Base64 characters per started group of three bytes. For example, 16 bytes give (5 +
        // 1) * 4 = 24 characters and 18 bytes give 6 * 4 = 24.
        int charCount = ((blockSize / 3) + (blockSize % 3 == 0 ? 0 : 1)) * 4;
        return charCount;
    }

    /**********************************************************************/

    /**
     * Convert a byte array into a formatted string of hex values of the
     * byte element.  The output is displayed on a single line.
     * 
     * @param bytes The byte array to be formatted
     * @return A formatted string of byte values
     */
    private String toHexString(byte[] bytes) {
        return toHexString(bytes, 0);
    }

    /**********************************************************************/

    /**
     * Convert a byte array into a formatted string of hex values of the
     * byte elements.  This method will include line breaks in the output
     * based on the specified byte group value.
     * 
     * @param bytes The byte array to be formatted
     * @param chunkSize The number of bytes displayed on a line. A zero value
     *                  will cause the value to be displayed on a single line.
     * @return A formatted string of byte values
     */
    private String toHexString(byte[] bytes, int chunkSize) {
        StringBuilder hexBytes = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // A newline is placed before each chunk, including the first, so multi-line output
            // starts on its own line. Zero or negative chunk sizes keep everything on one line.
            if (chunkSize > 0 && (i % chunkSize == 0)) {
                hexBytes.append(String.format("%n"));
            }
            // Every byte is printed as two uppercase hex digits followed by a space. For example,
            // -1 becomes "FF ".
            hexBytes.append(String.format("%02X ", bytes[i]));
        }

        return hexBytes.toString();
    }
}
