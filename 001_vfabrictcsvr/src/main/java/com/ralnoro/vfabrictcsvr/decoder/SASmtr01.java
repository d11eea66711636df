/*
 * Fixed parameters of the sasmtr01 scheme (PBKDF2 key derivation, AES in CBC mode with PKCS5
 * padding, and an HMAC-SHA256 tag), each exposed through a getter.
 */
package com.ralnoro.vfabrictcsvr.decoder;

/**
 * Active encryption configuration information
 * 
 */
class SASmtr01 {
	
	// Key derivation properties
	private static final String ENCRYPTION_CONFIG_NAME = "sasmtr01";
	private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int	KEY_DERIVATION_ITERATIONS = 10000;
	private static final int 	KEY_SIZE = 128;

	// Cipher properties
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String ENCRYPTION_ALGORITHM = "AES";
	/**
	 * AES always works on 16-byte blocks, so with this size each of the key salt, IV and HMAC salt
	 * fields is 16 bytes.
	 */
	private static final int ALGORITHM_BLOCKSIZE = 16;
	
	// Hash-based message authentication code properties
	private static final String HMAC_ALGORITHM = "HmacSHA256";
	/**
	 * HMAC-SHA256 yields a 32-byte tag, so a 16-byte ciphertext gives a 3*16 + 16 + 32 = 96-byte
	 * vector.
	 */
	private static final int HMAC_BLOCKSIZE = 32;
	
	/**
	 * PropertyDecoder compares against the literal "sasmtr01", so this name must stay equal to it.
	 */
	public String getEncryptionConfigName() {
		return ENCRYPTION_CONFIG_NAME;
	}
	
	public String getKeyDerivationAlgorithm() {
		return KEY_DERIVATION_ALGORITHM;
	}
	
	public int getKeyDerivationIterations() {
		return KEY_DERIVATION_ITERATIONS;
	}
	
	public int getKeySize() {
		return KEY_SIZE;
	}
	
	public String getCipherTransformation() {
		return CIPHER_TRANSFORMATION;
	}
	
	public String getEncryptionAlgorithm() {
		return ENCRYPTION_ALGORITHM;
	}
	
	public int getAlgorithmBlockSize() {
		return ALGORITHM_BLOCKSIZE;
	}
	
	public String getHMACAlgorithm() {
		return HMAC_ALGORITHM;
	}
	
	public int getHMACBlockSize() {
		return HMAC_BLOCKSIZE;
	}
	
}  // End of SASmtr01
