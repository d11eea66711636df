package com.ralnoro.vfabrictcsvr.decoder;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to perform various encryption and decryption tasks.
 */
public class EncryptDecrypt
{
   private static Logger logger = LogManager.getLogger(EncryptDecrypt.class);

   /**The name associated with the AES encryption configuration used */
   private String encryptionConfigName;

   /**Key derivation algorithm used */
   private String keyDerivationAlgorithm;

   /**Number of iterations used by the key derivation algorithm */
   private int keyDerivationIterations;

   /**Size of the encryption keys generated */
   private int keySize;

   /**Cipher transformation used */
   private String cipherTransformation;

   /**Encryption algorithm used */
   private String encryptionAlgorithm;

   /**Length of the data segment that is encrypted */
   private int algorithmBlocksize;

   /**The HMAC algorithm used */
   private String hmacAlgorithm;

   /**The number of bits in the message digest returned by the HMAC algorithm */
   private int hmacBlocksize;

   //Optional object name
   private String objName = null;

   //The cipher used for encryption and decryption
   private Cipher cipher;

   //Used as a salt vector for the key derivation function in the encrypt and decrypt functions
   private byte[] saltVector;

   //Used as the initialization vector in the encrypt and decrypt functions
   private byte[] initVector;

   //Used as a salt vector for the key derivation function in the HMAC function
   private byte[] hmacSaltVector;

   /**
    * Constructor.
    */
   public EncryptDecrypt()
   {
   }

   /**
    * Constructor.
    *
    * @param newObjName - the name of the object requesting the encryption or decryption
    */
   public EncryptDecrypt(String newObjName)
   {
      objName = newObjName;
   }

   /**
    * Get the name of the object requesting the encryption or decryption.
    *
    * @return the object name
    */
   public String getObjectName()
   {
      return objName;
   }

   /**
    * Get the encryption configuration name.
    *
    * @return the encryption configuration name
    */
   public String getEncryptionConfigName()
   {
      return encryptionConfigName;
   }

   /**
    * Get the key derivation algorithm name.
    *
    * @return the key derivation algorithm name
    */
   public String getKeyDerivationAlgorithm()
   {
      return keyDerivationAlgorithm;
   }

   /**
    * Get the number of key derivation iterations.
    *
    * @return the number of key derivation iterations
    */
   public int getKeyDerivationIterations()
   {
      return keyDerivationIterations;
   }

   /**
    * Get the size of encryption keys generated.
    *
    * @return the size of the encryption keys
    */
   public int getKeySize()
   {
      return keySize;
   }

   /**
    * Get the cipher transformation name.
    *
    * @return the cipher transformation name
    */
   public String getCipherTransformation()
   {
      return cipherTransformation;
   }

   /**
    * Get the encryption algorithm name.
    *
    * @return the encryption algorithm name
    */
   public String getEncryptionAlgorithm()
   {
      return encryptionAlgorithm;
   }

   /**
    * Get the encryption algorithm block size.
    *
    * @return the encryption algorithm block size
    */
   public int getAlgorithmBlockSize()
   {
      return algorithmBlocksize;
   }

   /**
    * Get the HMAC algorithm name that is used.
    *
    * @return the HMAC algorithm name
    */
   public String getHMACAlgorithm()
   {
      return hmacAlgorithm;
   }

   /**
    * Get the HMAC algorithm block size.
    *
    * @return the HMAC algorithm block size
    */
   public int getHMACBlockSize()
   {
      return hmacBlocksize;
   }

   /**
    * Get the salt vector that is used in the key derivation function for the encrypt and decrypt
    * methods.
    *
    * @return the salt vector
    */
   public byte[] getSaltVector()
   {
      return saltVector;
   }

   /**
    * Set the salt vector that is used in the key derivation function for the encrypt and decrypt
    * methods.
    *
    * @param newVector - the new salt vector
    */
   public void setSaltVector(byte[] newVector)
   {
      saltVector = newVector;
   }

   /**
    * Get the initialization vector that is used in the encrypt and decrypt methods.
    *
    * @return the initialization vector
    */
   public byte[] getInitVector()
   {
      return initVector;
   }

   /**
    * Set the initialization vector that is used in the encrypt and decrypt methods.
    *
    * @param newVector - the new initialization vector
    */
   public void setInitVector(byte[] newVector)
   {
      initVector = newVector;
   }

   /**
    * Get the HMAC salt vector that is used in the key derivation function for the HMAC method.
    *
    * @return the HMAC salt vector
    */
   public byte[] getHMACSaltVector()
   {
      return hmacSaltVector;
   }

   /**
    * Set the HMAC salt vector that is used in the key derivation function for the HMAC method.
    *
    * @param newVector - the new HMAC salt vector
    */
   public void setHMACSaltVector(byte[] newVector)
   {
      hmacSaltVector = newVector;
   }

   /**
    * Initialize this object with the characteristics of the requested encryption or decryption
    * configuration.
    *
    * @param configName - the name of the encryption configuration
    *
    * @throws Exception if any errors occur
    */
   public void initConfig(String configName)
   throws Exception
   {
      if (configName == null || configName.length() == 0)
      {
         throw new Exception("Invalid encryption configuration name: " + configName);
      }

      int status = 0;

      // Only the "sasmtr01" configuration is known; every other name throws before any cipher or
      // vector is created.
      if (configName.equals("sasmtr01"))
      {
         SASmtr01 sasmtr01 = new SASmtr01();

         encryptionConfigName = sasmtr01.getEncryptionConfigName();
         keyDerivationAlgorithm = sasmtr01.getKeyDerivationAlgorithm();
         keyDerivationIterations = sasmtr01.getKeyDerivationIterations();
         cipherTransformation = sasmtr01.getCipherTransformation();
         keySize = sasmtr01.getKeySize();
         encryptionAlgorithm = sasmtr01.getEncryptionAlgorithm();
         algorithmBlocksize = sasmtr01.getAlgorithmBlockSize();
         hmacAlgorithm = sasmtr01.getHMACAlgorithm();
         hmacBlocksize = sasmtr01.getHMACBlockSize();
      }
      else
      {
         status = -1;
         throw new Exception("Invalid encryption configuration name: " + configName);
      }

      // Status can only be 0 here, because every other path throws.
      if (status == 0)
      {
         // The cipher is shared by encrypt and decrypt and is re-initialized on every call, so one
         // instance must not be used from two threads at once.
         cipher = Cipher.getInstance(cipherTransformation);

         SecureRandom rand = new SecureRandom();

         // Each salt and the IV are sized to the cipher's block size, and every initConfig call
         // draws new random values, so data encrypted earlier can only be decrypted after the
         // saved vectors are restored through the setters.
         saltVector = new byte[cipher.getBlockSize()];
         rand.nextBytes(saltVector);

         initVector = new byte[cipher.getBlockSize()];
         rand.nextBytes(initVector);

         hmacSaltVector = new byte[cipher.getBlockSize()];
         rand.nextBytes(hmacSaltVector);
      }
   }

   /**
    * Encrypt the provided string and return the encrypted data. A key derivation function is used
    * to generate an actual encryption key from the provided password string value. The actual salt
    * and initialization vectors that are used should be stored along with the encrypted data if
    * this data is to be decrypted later on. The decryptData() method in this class may be used to
    * decrypt this data and return the encrypted data to its original string format.
    *
    * @param password - a password that is converted into an encryption key for this operation
    * @param plainText - a string value that should be encrypted
    *
    * @return a byte array containing encrypted data
    */
   public byte[] encryptData(String password, String plainText)
   {
      byte [] plainTextUTF8 = null;
      byte[] cipherText = null;
      SecretKey aesKey = null;

      try
      {
         plainTextUTF8 = plainText.getBytes("UTF-8");

         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
         // The derived key is keySize bits long, and only its encoded bytes are kept, relabelled
         // with the encryption algorithm name.
         KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltVector,
                                          keyDerivationIterations, keySize);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         aesKey = new SecretKeySpec(secretKey.getEncoded(), encryptionAlgorithm);
      }
      catch (Exception exc)
      {
         logger.error("Failed to generate an encryption key");
      }

      try
      {
         // Every call makes a new random IV, so the same text never encrypts to the same bytes
         // twice; getInitVector returns the IV used here.
         initVector = new byte[cipher.getBlockSize()];
         new SecureRandom().nextBytes(initVector);
         IvParameterSpec ivSpec = new IvParameterSpec(initVector);
         // If key derivation failed, aesKey is still null, init throws, and the error is logged as
         // an encryption failure.
         cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
         cipherText = cipher.doFinal(plainTextUTF8);
      }
      catch (Exception exc)
      {
         logger.error("Failed to encrypt the data");
      }

      if (logger.isDebugEnabled() && cipherText != null)
      {
         StringBuilder hexText = new StringBuilder();
         for (int i = 0; i < cipherText.length; i++)
         {
            hexText.append(String.format("%02X ", cipherText[i]));
         }

         logger.debug("Cipher text = " + hexText);
      }

      return cipherText;
   }

   /**
    * Decrypt the provided cipher text and return the decrypted data as a string. A key derivation
    * function is used to generate an encryption key from the provided password string value. The
    * password, salt and initialization vectors that are provided must be the same values that were
    * provided to the encryptData() method in this class when the data was encrypted.
    *
    * @param password - a password that is converted into an encryption key for this operation
    * @param cipherText - a byte array containing encrypted data that should be decoded
    *
    * @return the decrypted data as a string or null if an error occurred
    */
   public String decryptData(String password, byte[] cipherText)
   {
      SecretKey algKey = null;
      String plainText = null;

      try
      {
         //Regenerate the encryption key
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
         KeySpec keySpec = new PBEKeySpec(password.toCharArray(), saltVector,
                                          keyDerivationIterations, keySize);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         algKey = new SecretKeySpec(secretKey.getEncoded(), encryptionAlgorithm);
      }
      catch (Exception exc)
      {
         logger.error("Failed to generate a decryption key");
      }

      try
      {
         //Decrypt the data and convert it to a string
         IvParameterSpec ivSpec = new IvParameterSpec(initVector);
         cipher.init(Cipher.DECRYPT_MODE, algKey, ivSpec);
         byte[] decryptedVector = cipher.doFinal(cipherText);
         plainText = new String(decryptedVector, "UTF-8");
      }
      catch (Exception exc)
      {
         logger.error("Failed to decrypt the data");
      }

      return plainText;
   }

   /**
    * Create an HMAC authentication code (message digest) for the provided data.
    *
    * @param password - a password that is converted into an encryption key for this operation
    * @param message - the message to be validated
    *
    * @return the byte array containing the HMAC authentication code
    */
   public byte[] createHMAC(String password, byte[] message)
   {
      byte[] msgCode = null;
      SecretKeySpec secretKey = null;

      try
      {
         PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), hmacSaltVector,
                                             keyDerivationIterations, keySize);
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyDerivationAlgorithm);
         byte[] algKey = keyFactory.generateSecret(keySpec).getEncoded();
         secretKey = new SecretKeySpec(algKey, hmacAlgorithm);
      }
      catch (Exception exc)
      {
         logger.error("Failed to generate an HMAC encryption key");
      }

      try
      {
         Mac hmacHandle = Mac.getInstance(hmacAlgorithm);
         hmacHandle.init(secretKey);
         msgCode = hmacHandle.doFinal(message);
      }
      catch (Exception exc)
      {
         logger.error("Failed to generate a message authentication code");
      }

      return msgCode;
   }

   private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

   /*
     * A helper method that converts a byte array into a string of hex characters.
     *
     * @param bytes - a byte array
     *
     * @return a string containing the converted byte data
    */
   public String bytesToHex(byte[] bytes)
   {
      char[] hexChars = new char[bytes.length * 2];

      // Each byte gives two lowercase hex digits, high nibble first; for example the byte -1
      // becomes 255 after masking with 0xFF, which gives "ff".
      for ( int i = 0; i < bytes.length; i++ )
      {
         int v = bytes[i] & 0xFF;

         hexChars[i*2] = HEX_ARRAY[v >>> 4];
         hexChars[i*2 + 1] = HEX_ARRAY[v & 0x0F];
      }

      return new String(hexChars);
   }

}
