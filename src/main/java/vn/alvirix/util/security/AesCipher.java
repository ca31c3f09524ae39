/*
 * Turns strings into Base64 ciphertext and back with a password-based AES key. The constructor
 * derives a key from the pass phrase, creates one cipher per direction and initialises both with
 * it, and encrypt and decrypt then use only those ciphers. A caller can rekey both at once by
 * passing a deriveKey result to initCiphers, which is what the preference managers do before each
 * value.
 */
package vn.alvirix.util.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AesCipher extends CipherBase {
	  Cipher encryptCipher;
	  Cipher decryptCipher;

	  AesCipher(String passPhrase) { 
	    try {
	      // Create PBE key from password
	    	SecretKey k = deriveKey(passPhrase);

	      // Create PBE Cipher
	      encryptCipher = Cipher.getInstance(k.getAlgorithm());
	      // Separate encrypt and decrypt instances each stay initialised in their own mode, so
	      // calls in either direction need no re-init.
	      decryptCipher = Cipher.getInstance(k.getAlgorithm());
	      initCiphers(k);
	    } catch(NoSuchPaddingException e) {
	    	e.printStackTrace();
	    } catch(NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }

	  }

	  @Override
	  public void initCiphers(SecretKey k)
	  {
		  try {
			  encryptCipher.init(Cipher.ENCRYPT_MODE, k);
			  decryptCipher.init(Cipher.DECRYPT_MODE, k);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	  }
	  
	  @Override
	  public String encrypt(String plainText) {
		  String ret = null;
		  byte[] dataToEncrypt;
		  try {
			  dataToEncrypt = plainText.getBytes("UTF8");
			  // Any failure is swallowed and null is returned, including a null plainText whose
			  // getBytes throws. Readers treat null as a missing value.
			  ret = Base64Coder.encode(encryptCipher.doFinal(dataToEncrypt));
		  } catch (Exception e) {
		  }
		  return ret;
	  }
	  
	  @Override
	  public String decrypt(String encryptedString) {
		  String ret = null;
		  byte[] encryptedData;
		  try {
			  encryptedData = Base64Coder.decode(encryptedString);
			  byte[] decryptedData = this.decryptCipher.doFinal(encryptedData);
			  ret = new String(decryptedData, "UTF8");
		  } catch (Exception e) {
			  
		  }
		  return ret;
	  }
	  
	  @Override
	  protected SecretKey deriveKey(String passPhrase) {
	      // Salt and iteration count are fixed, so the same pass phrase always derives the same
	      // key. This is what lets a stored phrase rebuild its value key later.
	      byte[] salt = "A long, but constant phrase that will be used each time as the salt.".getBytes();
	      int iterations = 2000;
	      int outputKeyLength = 256;

	      SecretKey secretKey = null;
	  	  PBEKeySpec keySpec;
		  try {
			  keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterations, outputKeyLength);
	      
		      SecretKeyFactory secretKeyFactory;
		      secretKeyFactory = SecretKeyFactory.getInstance("PBEWITHSHA256AND256BITAES-CBC-BC");
		      secretKey = secretKeyFactory.generateSecret(keySpec);
		  } catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		  return secretKey;
	  }
}
