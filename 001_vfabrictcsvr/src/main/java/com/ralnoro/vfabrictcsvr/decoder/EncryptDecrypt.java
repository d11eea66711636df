package com.ralnoro.vfabrictcsvr.decoder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * 
 **********************************************************************************
 * <p>
 * EncryptDecrypt - Provides methods for encrypting and decrypting data. The
 * algorithm/parameter set used is selected by name.
 * <p>
 * The only algorithm/parameter set currently defined is the class with name "sasmtr01".
 *
 **********************************************************************************
 */
public class EncryptDecrypt {
//*****************************************************************************
//
// Class Variables
//
//*****************************************************************************

	/**
	 * logger for all instances of this class
	 */
	private static Logger logger = Logger.getLogger(EncryptDecrypt.class);

//*****************************************************************************
//
// Instance Variables
//
//*****************************************************************************

	/**
	 * Name of the algorithm/parameter set used for encryption and decryption data
	 */
	private String encryptionConfigName;

	/**
	 * PBE algorithm name used for key generation
	 */
	private String keyDerivationAlgorithm;

	/**
	 * The number of iterations for the key generation algorithm
	 */
	private int keyDerivationIterations;

	/**
	 * The size of the encryption key in bits
	 */
	private int keySize;

	/**
	 * Cipher name and padding scheme 
	 */
	private String cipherTransformation;

	/**
	 * Encryption algorithm used to encrypt and decrypt the value
	 */
	private String encryptionAlgorithm;

	/**
	 * The size of the block (in bytes) used by the encryption algorithm
	 */
	private int algorithmBlocksize;

	/**
	 * Algorithm used for message authentication code
	 */
	private String hmacAlgorithm;

	/**
	 * Blocksize for message authentication code
	 */
	private int hmacBlocksize;

	/**
	 * Name of the class instance
	 */
	private String objName=null;

	/**
	 * Cipher used for encryption and decryption
	 */
	private Cipher cipher;

	/**
	 * Vector used to derive the encryption key
	 */
	private byte[] saltVector;

	/**
	 * Vector used to initialize the encryption process
	 */
	private byte[] initVector;

	/**
	 * Vector used to derive the message authentication code
	 */
	private byte[] hmacSaltVector;

//*****************************************************************************
//
// Constructors
//
//*****************************************************************************


	public EncryptDecrypt() {
		super();
	}

	public EncryptDecrypt(String newObjName) {
		objName = newObjName;
	}

	//*****************************************************************************
	//
	// Accessors
	//
	//*****************************************************************************

	public String getObjectName() {
		return objName;
	}

	public String getEncryptionConfigName() {
		return encryptionConfigName;
	}

	public String getKeyDerivationAlgorithm() {
		return keyDerivationAlgorithm;
	}

	public int getKeyDerivationIterations() {
		return keyDerivationIterations;
	}

	public int getKeySize() {
		return keySize;
	}

	public String getCipherTransformation() {
		return cipherTransformation;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public int getAlgorithmBlockSize() {
		return algorithmBlocksize;
	}

	public String getHMACAlgorithm() {
		return hmacAlgorithm;
	}

	public int getHMACBlockSize() {
		return hmacBlocksize;
	}

	public byte[] getSaltVector() {
		return saltVector;
	}

	public void setSaltVector(byte[] newVector) {
		saltVector = newVector;
	}

	public byte[] getInitVector() {
		return initVector;
	}

	public void setInitVector(byte[] newVector) {
		initVector = newVector;
	}

	public byte[] getHMACSaltVector() {
		return hmacSaltVector;
	}

	public void setHMACSaltVector(byte[] newVector) {
		hmacSaltVector = newVector;
	}

	//*****************************************************************************
	//
	// Interface Methods
	//
	//*****************************************************************************	



	/**
	 * Load the named algorithm/parameter set and create the cipher and random vectors
	 * 
	 * @throws 				Exception if the configuration name is invalid
	 */
	public void initConfig(String configName) throws Exception {
		int status=0;
		SASmtr01 sasmtr01;

		// ensure a valid name is provided
		if((null == configName || configName.length() == 0)) {
			// Null and empty names are rejected before the name lookup, so equals is never called
			// on null.
			throw new Exception(
					"Invalid encryption configuration name: " + configName);
		}

		// get the algorithm/parameter set based on the provided name
		if(configName.equals("sasmtr01")){
			sasmtr01 = new SASmtr01();
			this.encryptionConfigName = sasmtr01.getEncryptionConfigName();
			this.keyDerivationAlgorithm = sasmtr01.getKeyDerivationAlgorithm();
			this.keyDerivationIterations = sasmtr01.getKeyDerivationIterations();
			this.cipherTransformation = sasmtr01.getCipherTransformation();
			this.keySize = sasmtr01.getKeySize();
			this.encryptionAlgorithm = sasmtr01.getEncryptionAlgorithm();
			this.algorithmBlocksize = sasmtr01.getAlgorithmBlockSize();
			this.hmacAlgorithm= sasmtr01.getHMACAlgorithm();
			this.hmacBlocksize = sasmtr01.getHMACBlockSize();
		} else {
			// invalid name or algorithm set definition not found
			status = -1;
			throw new Exception(
					"Invalid encryption configuration name: " + configName);
		}

		// status is only ever 0 here, because the -1 branch throws before reaching this test;
		// cipher and vectors are set up only after the named parameter set has loaded.
		if (status==0) {
			// retrieve a cipher based on the transformation information
			cipher = Cipher.getInstance(cipherTransformation);

			// create a random "salt" vector, used to generate the encryption key
			SecureRandom rand = new SecureRandom();
			// Salt, IV and HMAC salt are all sized to the cipher's block size, so a transformation
			// with a 16-byte block gives three 16-byte vectors. A new random set is made on every
			// call, so data encrypted before a second initConfig can only be decrypted after the
			// old vectors are restored through the setters.
			saltVector = new byte[cipher.getBlockSize()];
			rand.nextBytes(saltVector);   

			// create a random initialization vector, used to initialize encryption
			initVector = new byte[cipher.getBlockSize()];
			rand.nextBytes(initVector);

			// create a random "salt" vector, used to generate the message authentiction code key
			hmacSaltVector = new byte[cipher.getBlockSize()];
			rand.nextBytes(hmacSaltVector);
		}
	}

	/**
	 * Encrypt the specified data
	 * 
	 * @return 				Encrypted data
	 */
	public byte[] encryptData(String password, String plainText) {
		byte[] plainTextUTF8 = null;
		byte[] cipherText = null;
		SecretKey aesKey = null;

		// convert plain text string into UTF8 byte format and
		// generate the encryption key from the password
		try {
			plainTextUTF8 = plainText.getBytes("UTF-8");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
			// The same password, salt, iteration count and key size must be used here and in
			// decryptData, or the derived keys differ and decryption fails.
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), 
					saltVector,
					keyDerivationIterations,
					keySize);
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			// The derived bytes are re-wrapped under the cipher's algorithm name so that
			// Cipher.init accepts them as a key for that algorithm.
			aesKey=new SecretKeySpec(secretKey.getEncoded(), encryptionAlgorithm);
		} catch (Exception exc) {
			// The failure is logged and not rethrown, so aesKey stays null and the init below
			// fails and is logged in turn.
			logger.error("Failed to generate an encryption key");
		}

		// Generate the cipher text from the symmetric key
		try {
			// Every call makes a new random IV, so encrypting the same text with the same
			// password twice gives different bytes; getInitVector returns the IV used here.
			initVector = new byte[cipher.getBlockSize()];
			new SecureRandom().nextBytes(initVector);
			IvParameterSpec ivSpec=new IvParameterSpec(initVector);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
			// On failure cipherText stays null and the caller gets null.
			cipherText = cipher.doFinal(plainTextUTF8);
		} catch (Exception exc) {
			logger.error("Failed to encrypt the data");
		}

		// (for debug)
		if(logger.isDebugEnabled() && cipherText != null) {
			StringBuilder hexText = new StringBuilder();
			for (int i = 0; i < cipherText.length; i++) {
				hexText.append(String.format("%02X ", cipherText[i]));
			}
			logger.debug("Cipher text = " + hexText);
		}

		// return the cipher text
		return(cipherText);
	}

	/**
	 * Decrypt the specified data
	 * 
	 * @return 			Decrypted data
	 */
	public String decryptData(String password, byte[] cipherText) {
		SecretKey algKey = null;
		String plainText = null;

		// Generate a symmetric key based on the password, salt vector, and algorithm 
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), 
					saltVector,
					keyDerivationIterations,
					keySize);
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			algKey=new SecretKeySpec(secretKey.getEncoded(), encryptionAlgorithm);
		} catch (Exception exc) {
			// The failure is only logged; algKey stays null, init then fails and null is returned.
			logger.error("Failed to generate a decryption key");
		}

		try {
			// decrypt the data using the plain text password
			IvParameterSpec ivSpec=new IvParameterSpec(initVector);
			cipher.init(Cipher.DECRYPT_MODE, algKey, ivSpec);
			// get the unencrypted clear text
			byte[] decryptedVector = cipher.doFinal(cipherText);
			// and format it as a string
			plainText = new String(decryptedVector, StandardCharsets.UTF_8);
		} catch (Exception exc) {
			logger.error("Failed to decrypt the data");
		}

		return(plainText);
	}

	/**
	 * Generate a message authentication code for the specified message
	 * 
	 * @return 			Message code generated by the hash algorithm
	 */
	public byte[] createHMAC(String password, byte[] message) {
		byte[] msgCode = null;
		SecretKeySpec secretKey = null;

		// Generate the secret key from the specified password
		try {
			// Generate a key specification for the password
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), hmacSaltVector, keyDerivationIterations, keySize);
			// Generate a secret key for generating the HMAC
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
	        SecretKey secretObj = keyFactory.generateSecret(keySpec);
	        byte[] algKey = secretObj.getEncoded();
	        // The PBE output is re-labelled with the HMAC algorithm name so that Mac.init accepts
	        // it.
	        secretKey = new SecretKeySpec(algKey, hmacAlgorithm);
	    } catch (Exception exc) {
			logger.error("Failed to generate an HMAC encryption key");
		}

		try {
			// Generate the HMAC using the associated algorithm and secret key
			Mac hmacHandle = Mac.getInstance(hmacAlgorithm);
			hmacHandle.init(secretKey);
			msgCode = hmacHandle.doFinal(message);
		} catch (Exception exc) {
			logger.error("Failed to generate a message authentication code");
		}

		return(msgCode);
	}

	private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
	/**
	 * Convenience method - simply turns a byte array into a hex string
	 * 
	 * @return 			Hex string representing the raw byte array
	 */
	public String bytesToHex(byte[] bytes) {
		// Each byte gives two lowercase hex digits; an empty array gives an empty string and null
		// throws.
		char[] hexChars = new char[bytes.length * 2];
		for ( int i = 0; i < bytes.length; i++ ) {
			// Masking with 0xFF turns signed bytes into 0..255, so -1 becomes 255 and maps to "ff"
			// instead of indexing with a negative value.
			int v = bytes[i] & 0xFF;
			hexChars[i * 2] = HEX_ARRAY[v >>> 4];
			hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
}
