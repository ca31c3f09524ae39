/*
 * Encrypts and decrypts strings with Blowfish, using the pass phrase bytes directly as the key
 * rather than deriving one. Ciphertext is carried as Base64 text.
 */
package vn.alvirix.util.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher extends CipherBase {
	  Cipher encryptCipher;
	  Cipher decryptCipher;

	  BlowfishCipher(String passPhrase) {
	    try {
          // The bytes come from the platform default charset, so the phrase length sets the key
          // length: the 15-character default device signature gives a 120-bit key.
          SecretKeySpec key = new SecretKeySpec(passPhrase.getBytes(), "Blowfish");

	      encryptCipher = Cipher.getInstance("Blowfish");
          decryptCipher = Cipher.getInstance("Blowfish");

          // Initialize ciphers with the key
          encryptCipher.init(Cipher.ENCRYPT_MODE, key);
          decryptCipher.init(Cipher.DECRYPT_MODE, key);
	    } catch (NoSuchPaddingException e) {
	    } catch (NoSuchAlgorithmException e) {
	    } catch (InvalidKeyException e) {
		}
	  }

	  @Override
	  public String encrypt(String plainText) {
		  String ret = null;
		  byte[] dataToEncrypt;
		  try {
			  dataToEncrypt = plainText.getBytes("UTF8");
			  // Failures return null instead of throwing, as in AesCipher.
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
			  // The decrypted bytes are read as UTF-8, matching encrypt.
			  ret = new String(decryptedData, "UTF8");
		  } catch (Exception e) {
			  
		  }
		  return ret;
	  }

}
