package com.ralnoro.vfabrictcsvr.decoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.IntrospectionUtils.PropertySource;

/**
 *  Reads and decodes property values read from a property file
 *  
 *  An encoded property value is stored as: sasmtr01:<base64-encoded-vector>
 *  
 *  The following table defines the start position of each entity field within the decoded 
 *  vector: 
 *  
 *  --------------+--------------------------------------------------------------------------
 *  OFFSET        | DEFINITION
 *  --------------+--------------------------------------------------------------------------
 *  0             | Key salt vector                // vector of cipher block size
 *  --------------+--------------------------------------------------------------------------
 *  1 * bs        | Initialization vector          // vector of cipher block size
 *  --------------+--------------------------------------------------------------------------
 *  2 * bs        | Authentication salt vector     // vector of cipher block size
 *  --------------+--------------------------------------------------------------------------
 *  3 * bs        | Encrypted ciphertext entity    // ciphertext entity of n bytes
 *  --------------+--------------------------------------------------------------------------
 *  3 * bs + n    | Authentication code entity     // HMAC of the ciphertext
 *  --------------+--------------------------------------------------------------------------
 *  bs := cipher block size in bytes
 *  n  := remaining vector size minus the size of the authentication entity
 *  --------------+--------------------------------------------------------------------------
 *
 */

public class PropertyDecoder implements PropertySource {

	/**
	 * Trace and debug output goes through this logger. At debug level it also prints every system
	 * property and the salt, IV, ciphertext and HMAC bytes.
	 */
	private static Logger logger = Logger.getLogger(PropertyDecoder.class);
	/**
	 * Stays null until the first getProperty call. It is set before the file is loaded, so a
	 * failed load is not retried by later calls.
	 */
	private File propertiesFile = null;
	private Properties fileProperties = new Properties();
	private String storedPassword;
	
	// Names of the required property fields for the property files
	public static final String PASSPHRASE_FILE = PropertyDecoder.class.getName() 
				+ ".passphrase.file";
	public static final String PROPERTIES_FILE = PropertyDecoder.class.getName() 
				+ ".properties.file";
	
	/**
	 * Retrieves system property fields
	 */
	private static class SystemPropertySource implements PropertySource {

	   @Override
	   public String getProperty(String key) {
	      // Used to expand ${...} tags only from JVM system properties, never from the file's own
	      // entries.
	      return System.getProperty(key);
	   }
	   
	}  // End of SystemPropertysource
	
	/**
	 * Constructor initializes an instance
	 */
	public PropertyDecoder() {
		logger.trace("PropertyDecoder >>>");
		
		// Checked first so the full property listing is built only when debug output is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug("System properties are:" + System.getProperty("line.separator") 
					+ getSystemPropertiesList());
		}
		logger.trace("PropertyDecoder <<<");
		
	}  // End of PropertyDecoder
	
	/**
	 * Generate a list of all system properties
	 * 
	 * @return  List of system properties
	 */
	private String getSystemPropertiesList() {
		logger.trace("getSystemPropertiesList >>>");

		StringBuilder properties = new StringBuilder();
		Properties allProperties = System.getProperties();
		
		Set<String> propertyNameList = allProperties.stringPropertyNames();
		for (String propertyName : propertyNameList) {
			// Reads through System.getProperty so that each name maps to its current string value.
			String propertyValue = System.getProperty(propertyName);
			if (propertyValue != null) {
				properties.append("   >> " + propertyName + " = " + propertyValue + 
						System.getProperty("line.separator"));
			}
		}
		
		logger.trace("getSystemPropertiesList <<<");
		return properties.toString();
		
	}  // End of getSystemPropertiesList
	
	/**
	 * Retrieve the property file
	 * 
	 * @return  Returns true if the property file was initialized
	 */
	private boolean getPropertiesFile() {
		logger.trace("getPropertiesFile >>>");

		boolean success = true;
		// Runs at most once per instance: after the first attempt, propertiesFile is non-null,
		// whether or not loading succeeded.
		if (propertiesFile == null) {
		
			// Verify the name of the properties file
			String propertiesFileName = System.getProperty(PROPERTIES_FILE);
			if ((propertiesFileName == null) || (propertiesFileName.isEmpty())) {
				logger.warn("No property file name defined");
				// The ${catalina.base} tag in this default is expanded below from system
				// properties.
				propertiesFileName = "${catalina.base}/conf/catalina.properties";
				logger.warn("Defaulting the property file name to " + propertiesFileName);
				// The default is written back as a system property, so later readers of
				// PROPERTIES_FILE see the same name.
				System.setProperty(PROPERTIES_FILE, propertiesFileName);
				propertiesFileName = System.getProperty(PROPERTIES_FILE);
			}
				
			if (success) {
				
				// If necessary, replace any embedded system tag values with actual system values
				propertiesFileName = IntrospectionUtils.replaceProperties(
						propertiesFileName, null, new PropertySource[]{new SystemPropertySource()});
				
				// Try to load and decode the properties file
				File newPropertiesFile = new File(propertiesFileName);
				try {
					// Any failure is logged and reported as false. The caller then returns null
					// for the key.
					fileInit(newPropertiesFile);
				} catch (Exception exc) {
					logger.error(exc);
					logger.error("Failed to initialize the property file decoder");
					success = false;
				}
			}
		}
		
		logger.trace("getPropertiesFile <<<");
		return success;
		
	}  // End of getPropertiesFile
	
	/**
	 * Initialize the properties from the property file
	 * 
	 * @param propertiesFileArg - properties file
	 * @throws Exception Reading of property file failed
	 */
	private void fileInit(File propertiesFileArg) throws Exception {
		logger.trace("fileInit >>>");

		int status = 0;
		
		// Verify the properties file argument
		if (propertiesFileArg == null) {
			logger.error("Invalid property file argument");
		}
		else {
			// Assigned before loading. This is what stops getProperty from re-entering
			// getPropertiesFile when it is called below for the passphrase file name.
			propertiesFile = propertiesFileArg;
			logger.debug("Properties file name: " + propertiesFileArg.getCanonicalPath());
			
			// Load the properties from the file and resolve substitution tags
			try {
				loadProperties(propertiesFileArg);
				// Substitution runs after loading and before the passphrase lookup, so the
				// passphrase file path may contain ${...} tags.
				resolveSubstitutions();
			} catch (IOException exc) {
				logger.error(exc);
				status = -1;
				throw new IOException("Unable to retrieve properties");
			}
		
			// Load the stored encryption password
			if (status == 0) {
				logger.debug("Passphrase property: " + PASSPHRASE_FILE);
			
				// Get the name of the file containing the password
				String passwordFileName = getProperty(PASSPHRASE_FILE);
				// A missing or empty passphrase entry is fatal. Without it, no stored value can be
				// decoded.
				if ((passwordFileName == null) || (passwordFileName.isEmpty())) {
					throw new IOException("Password file name property " + PASSPHRASE_FILE +
							" is not defined in " + propertiesFileArg);
				}
			
				// Open and load the contents of the passphrase file
				try {
					File passwordFile = new File(passwordFileName);
					// Sets storedPassword, which the two-argument encode and decode methods and
					// getProperty all use.
					loadEncryptionPassword(passwordFile);
				} catch (IOException exc) {
					logger.error(exc);
					status = -1;
					throw new IOException("Unable to retrieve password");
				}
			}
			
		}
		
		logger.trace("fileInit <<<");
		
	}  // End of fileInit
	
	/**
	 * Load the properties from the property file given in the argument
	 * 
	 * @param propertiesSource Property file
	 * @throws Exception Failed to read the property file
	 */
	private void loadProperties(File propertiesSource) throws Exception {
		logger.trace("loadProperties >>>");

		// Verify the properties file argument
		if (propertiesSource == null) {
			throw new IOException("Invalid property file argument");
		}
	
		// Verify the existence of the properties file
		String propertiesFileName = propertiesSource.getPath();
		// Existence and readability are checked up front so the error names the precise cause.
		if ((!propertiesSource.exists()) || (!propertiesSource.isFile())) {
			throw new IOException("Properties file does not exist: " + propertiesFileName);
		}
		if (!propertiesSource.canRead()) {
			throw new IOException("Unable to read properties file: " + propertiesFileName);
		}
		
		// Read the propertry file
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(propertiesSource);
			// Properties.load merges into any entries already present. It reads ISO-8859-1 with
			// escapes.
			fileProperties.load(inputStream);
		} catch (IOException exc) {
			logger.error(exc);
			throw new IOException("Unable to read properties file: " + propertiesFileName);
		} finally {
			// The close failure is thrown from finally. It replaces any exception already in
			// flight.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException exc) {
					logger.error(exc);
					throw new IOException("Failed to close input stream for file: " + 
							propertiesFileName);
				}
			}
		}
		
		logger.trace("loadProperties <<<");
		
		return;
		
	}  // End of loadProperties
	
	/**
	 * Resolve any substitution tags in the properties file
	 */
	private void resolveSubstitutions() {
		logger.trace("resolveSubstitutions >>>");

		// Iterate through list of properties replacing all substitution tags with values
		PropertySource[] propertySources = { new SystemPropertySource() };
		Set<String> propertyNameList = fileProperties.stringPropertyNames();
		for (String propertyName : propertyNameList) {
			String propertyValue = fileProperties.getProperty(propertyName);
			if (propertyValue != null) {
				try {
					String newValue = IntrospectionUtils.replaceProperties(propertyValue, 
							null, propertySources);
					// Only changed values are rewritten. A value whose expansion throws keeps its
					// original text.
					if (!propertyValue.equals(newValue)) {
						fileProperties.setProperty(propertyName, newValue);
						logger.debug("Original value of " + propertyName + " was " + propertyValue);
						logger.debug("New value of " + propertyName + " is " 
								+ fileProperties.getProperty(propertyName));
					}
				} catch (Exception exc) {
					logger.error(exc);
					logger.error("Failed to resolve substitution tags in: " + propertyName 
							+ " = " + propertyValue);
				}
			}
		}
		
		logger.trace("resolveSubstitutions <<<");
		
		return;
		
	}  // End of resolveSubstitutions
	
	/**
	 * @param passwordSource - password file
	 * @throws Exception Reading of password file failed
	 */
	public void loadEncryptionPassword(File passwordSource) throws Exception {
		logger.trace("loadEncryptionPassword >>>");

		// Verify the encryption password file argument
		if (passwordSource == null) {
			throw new IOException("Invalid password file argument");
		}
	
		// Verify the existence of the encryption password file
		String passwordFileName = passwordSource.getPath();
		if ((!passwordSource.exists()) || (!passwordSource.isFile())) {
			throw new IOException("Encryption password file does not exist: " 
					+ passwordFileName);
		}
		if (!passwordSource.canRead()) {
			throw new IOException("Unable to read encryption password file: " 
					+ passwordFileName);
		}
		
		// Read the password file
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = new FileInputStream(passwordSource);
			InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(streamReader);
			// Only the first line is used, without its terminator. An empty file leaves
			// storedPassword null.
			storedPassword = reader.readLine();
		} catch (IOException exc) {
			logger.error(exc);
			throw new IOException("Unable to read encryption password file: " 
					+ passwordFileName);
		} finally {
			// Closing the reader also closes the wrapped file stream.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException exc) {
					logger.error(exc);
					throw new IOException("Failed to close stream reader for file: " 
							+ passwordFileName);
				}
			}
		}
		
		logger.trace("loadEncryptionPassword <<<");
		
		return;
		
	}  // End of loadEncryptionPassword
	
	/**
	 *  This method is used to encode a property value for storage
	 *  
	 * @param configName - Predefined encryption configuration to use
	 * @param plainText - The plain text of the property value to encode
	 * @return The encoded text of the property value
	 */
	public String encodeProperty(
			String configName, 
			String plainText) throws Exception {

		// Use the encryption password and encode the property
		return encodeProperty(configName, storedPassword, plainText);
		
	}  // End of encodeProperty
	
	/**
	 *  This method is used to encode a property value for storage
	 *  
	 * @param configName - Predefined encryption configuration to use
	 * @param encryptionPassword - The encryption password for this encoding
	 * @param plainText - The plain text of the property value to encode
	 * @return The encoded text of the property value
	 */
	public String encodeProperty(
			String configName, 
			String encryptionPassword, 
			String plainText) throws Exception {
		logger.trace("encodeProperty >>>");
		
		boolean success = true;

		String encodedText = "";
		
		// Create an encryption handle and initialize
		EncryptDecrypt encryptHandle = new EncryptDecrypt("Encrypt_Property");
		try {
			// The configuration name picks the algorithm set. Its failure aborts the encode with
			// an exception.
			encryptHandle.initConfig(configName);			
		} catch (Exception exc) {
			success = false;
			logger.error(exc);
			throw new Exception("Failed to initialize an encryption handle");
		}
		
		// Encrypt the text and create the authentication code of the ciphertext
		if (success) {
			// Encryption generates the salts and IV that the handle exposes below. So the getters
			// are read only after this call.
			byte[] cipherText = encryptHandle.encryptData(encryptionPassword, plainText);
			byte[] hmacVector = encryptHandle.createHMAC(encryptionPassword, cipherText);
			int encBlockSize = encryptHandle.getAlgorithmBlockSize();
			int hmacBlockSize = encryptHandle.getHMACBlockSize();
			// Example: 5 bytes of plain text give 16 bytes of AES/CBC/PKCS5 ciphertext. The vector
			// is then 3*16 + 16 + 32 = 96 bytes, which is 128 Base64 characters.
			byte[] propertyVector = new byte[3 * encBlockSize + cipherText.length 
			                                         + hmacBlockSize];
			
			// 	Assemble the vector to encode: (1) key salt, (2) initialization vector,
			//	(3) authentication salt, (4) ciphertext, and (5) HMAC of the ciphertext
			int offset = 0;
			if (logger.isDebugEnabled()) {
				logger.debug("Salt vector = " + toHexString(encryptHandle.getSaltVector()));
				logger.debug("Init vector = " + toHexString(encryptHandle.getInitVector()));
				logger.debug("HMAC salt   = " + toHexString(encryptHandle.getHMACSaltVector()));
				logger.debug("Cipher text = " + toHexString(cipherText, encBlockSize));
				logger.debug("HMAC vector = " + toHexString(hmacVector, encBlockSize));
			}
			// The field order here must match the offsets that getDecodedValue slices out.
			System.arraycopy(encryptHandle.getSaltVector(), 0, 
					propertyVector, offset, encBlockSize);
			offset += encBlockSize;
			System.arraycopy(encryptHandle.getInitVector(), 0, 
					propertyVector, offset, encBlockSize);
			offset += encBlockSize;
			System.arraycopy(encryptHandle.getHMACSaltVector(), 0, 
					propertyVector, offset, encBlockSize);
			offset += encBlockSize;
			System.arraycopy(cipherText, 0, propertyVector, offset, cipherText.length);
			offset += cipherText.length;
			System.arraycopy(hmacVector, 0, propertyVector, offset, hmacBlockSize);
			logger.debug("Property vector = " + toHexString(propertyVector, encBlockSize));
			
			// Encode the base 64 representation
			byte[] encodedBytes = Base64.encodeBase64(propertyVector);
			encodedText = new String(encodedBytes);
			
		}
		
		logger.trace("encodeProperty <<<");
		// The prefix comes from the handle's configuration, not from the configName argument.
		return encryptHandle.getEncryptionConfigName() + ":" + encodedText;
		
	}  // End of encodeProperty
	
	/**
	 *  This method is used to decode a property value from storage
	 *  
	 * @param configName - Predefined encryption configuration to use
	 * @param encodedText - The encoded text of the property value
	 * @return The decoded plain text of the property value
	 */
	public String decodeProperty(
			String configName,
			String encodedText) throws Exception {

		// Use the encryption password and deccode the property
		return decodeProperty(configName, storedPassword, encodedText);
		
	}  // End of decodeProperty
	
	/**
	 *  This method is used to decode a property value from storage
	 *  
	 * @param configName - Predefined encryption configuration to use
	 * @param encryptionPassword - The encryption password for this value
	 * @param encodedText - The encoded text of the property value
	 * @return The decoded plain text of the property value
	 */
	public String decodeProperty(
			String configName, 
			String encryptionPassword, 
			String encodedText) throws Exception {
		logger.trace("decodeProperty >>>");
		
		boolean success = true;
		
		String decodedPropertyValue = null;
		
		// Extract and verify the encryption configuration name used to encode the value
		int offset = encodedText.indexOf(':');
		String encryptionConfigName = encodedText.substring(0, offset);
		// Only this prefix is accepted, whatever configName was passed.
		if (!encryptionConfigName.equals("sasmtr01")) {
			success = false;
			throw new Exception("Unrecognized encryption configuration: " + 
					encryptionConfigName);
		}
	
		// Decode the cipher text using the embedded initialization vector 
		if (success) {
			// The ':' stays at the front. Base64.decodeBase64 skips characters outside the Base64
			// alphabet, so it is ignored.
			encodedText = encodedText.substring(offset, encodedText.length());
			decodedPropertyValue = getDecodedValue(
					encryptionConfigName, encryptionPassword, encodedText);
		}
		
		logger.trace("decodeProperty <<<");
		
		return decodedPropertyValue;
		
	}  // End of decodeProperty
		
	/**
	 *  This method is used decode a property value using a specific encryption algorithm
	 *  
	 * @param encryptionConfigName - The encryption configuration name
	 * @param encryptionPassword - The encryption password for this value
	 * @param encodedText - The encoded text of the property value
	 * @return The decoded plain text of the property value
	 */
	private String getDecodedValue(
			String encryptionConfigName,
			String encryptionPassword,
			String encodedText) {
		logger.trace("getDecodedValue >>>");
		
		boolean success = true;
		String decodedText = null;
		
		// Create an encryption handle and initialize
		EncryptDecrypt decryptHandle = new EncryptDecrypt("Decrypt_Value");
		try {
			decryptHandle.initConfig(encryptionConfigName);			
		} catch (Exception exc) {
			success = false;
			logger.error(exc);
			logger.error("Failed to initialize a decryption handle");
		}
		
		// Decode the base 64 representation and create local masks for each field
		if (success) {
			// The layout relies on block sizes that match the ones used when encoding. Example: a
			// 96-byte vector with bs 16 and an HMAC size of 32.
			byte[] propertyVector = Base64.decodeBase64(encodedText);
			int encBlockSize = decryptHandle.getAlgorithmBlockSize();
			int hmacBlockSize = decryptHandle.getHMACBlockSize();
			
			// Extract each element from the base 64 decoded vector
			byte[] saltVector = new byte[encBlockSize];
			System.arraycopy(propertyVector, 0, saltVector, 0, encBlockSize);
			byte[] initVector = new byte[encBlockSize];
			System.arraycopy(propertyVector, encBlockSize, initVector, 0, encBlockSize);
			byte[] hmacSaltVector = new byte[encBlockSize];
			System.arraycopy(propertyVector, encBlockSize * 2, hmacSaltVector, 0, encBlockSize);
			// Example: 96 - 3*16 - 32 = 16 ciphertext bytes. Input shorter than 80 bytes makes
			// this negative and throws NegativeArraySizeException.
			int valueVectorSize = propertyVector.length - (encBlockSize * 3) - hmacBlockSize;
			byte[] valueVector = new byte[valueVectorSize];
			System.arraycopy(propertyVector, encBlockSize * 3, valueVector, 0, valueVectorSize);
			byte[] hmacVector = new byte[hmacBlockSize];
			System.arraycopy(propertyVector, propertyVector.length - hmacBlockSize, 
					hmacVector, 0, hmacBlockSize);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Salt vector = " + toHexString(saltVector));
				logger.debug("Init vector = " + toHexString(initVector));
				logger.debug("HMAC salt   = " + toHexString(hmacSaltVector));
				logger.debug("Cipher text = " + toHexString(valueVector, encBlockSize));
				logger.debug("HMAC vector = " + toHexString(hmacVector, encBlockSize));
			}
			
			decryptHandle.setSaltVector(saltVector);
			decryptHandle.setInitVector(initVector);
			decryptHandle.setHMACSaltVector(hmacSaltVector);
			// The HMAC is recomputed over the ciphertext with the embedded HMAC salt. Decryption
			// is attempted only if it matches.
			byte[] compVector = decryptHandle.createHMAC(encryptionPassword, valueVector);
			logger.debug("HMAC comp   = " + toHexString(compVector, encBlockSize));
			// MessageDigest.isEqual compares the whole arrays. A mismatch is logged and the method
			// returns null without throwing.
			if (!MessageDigest.isEqual(compVector, hmacVector)) {
				logger.error("The value is corrupted.  The authentication code for the" +
						"value does not match the embedded authentication code");
			}
			else {
				decodedText = decryptHandle.decryptData(encryptionPassword, valueVector);
				// An empty result is logged as a failure but still returned as "".
				if ((decodedText == null) || (decodedText.isEmpty())) {
					success = false;
					logger.error("The value could not be decrypted");
				}
			}
		}
		
		logger.trace("getDecodedValue <<<");
		
		return decodedText;
		
	}  // End of getDecodedValue
	
	/**
	 * Get the value for the key
	 *
	 * @return The value for the key or null if not found
	 */
	@Override
	public String getProperty(String propertyKey) {
		logger.trace("getProperty >>>");
		
		logger.debug("propertyKey = " + propertyKey);
		boolean success = true;

		String decodedPropertyValue = null;
		
		// Get the property file
		if (propertiesFile == null) {
			success = getPropertiesFile();
		}
			
		// Verify the property key argument and lookup the value
		if (success) {
			if (propertyKey == null) {
				logger.error("Invalid property key argument");
				success = false;
			}
			else {
				String propertyValue = fileProperties.getProperty(propertyKey);
				logger.debug("Property value = " + propertyValue);
				if (propertyValue == null) {
					logger.debug("Property value not found for key: " + propertyKey);
				}
				else if (propertyValue.startsWith("sasmtr01:")) {
					int offset = propertyValue.indexOf(':');
					String encryptConfigName = propertyValue.substring(0, offset);
					
					// As in decodeProperty, the leading ':' is passed on and ignored by the Base64
					// decoder.
					propertyValue = propertyValue.substring(offset, propertyValue.length());
					decodedPropertyValue = getDecodedValue(encryptConfigName, storedPassword, 
							propertyValue);
				}
				else {
					decodedPropertyValue = propertyValue;
				}
			}
		}
		
		logger.trace("getProperty <<<");
		return decodedPropertyValue;
		
	}  // End of getProperty

	/**
	 * @param	blockSize - size of the character block
	 * @return  Returns the size of an encoded character block
	 */
	@SuppressWarnings("unused")
	private int base64CharPerBlock(int blockSize) {
		
		// Base64 length rounded up to whole 4-character groups. Example: 16 bytes gives (5 + 1) *
		// 4 = 24.
		return (((blockSize / 3) + ((blockSize % 3 == 0) ? 0 : 1)) * 4);
		
	}  // End of base64CharPerBlock
	
	/**
	 * Converts a byte array to hex string
	 *
	 * @param   bytes of data to format
	 * @return  Returns the hex string of the bytes
	 */
	private String toHexString(byte[] bytes) {
		
		return toHexString(bytes, 0);
		
	}  // End of toHexString
	
	/**
	 * Converts a byte array to hex string
	 *
	 * @param bytes - bytes of data to format
	 * @param chunkSize - number of bytes per line, or 0 for a single line
	 * @return  Returns the hex string of the bytes
	 */
	private String toHexString(byte[] bytes, int chunkSize) {
	  StringBuilder hexBytes = new StringBuilder();
	  for (int i = 0; i < bytes.length; i++) {
		  // A line break is placed before each chunk, including the first, so multi-line dumps
		  // start on a new line.
		  if ((chunkSize > 0) && (i % chunkSize == 0)) {
			  hexBytes.append(String.format("%n"));
		  }
		  hexBytes.append(String.format("%02X ",bytes[i]));
	  }
	  return hexBytes.toString();
	  
	}  // End of toHexString

}  // End of PropertyDecoder
