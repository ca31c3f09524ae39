/*
 * Password-based cipher for strings. The constructor derives a PBEWithMD5AndDES key from the
 * passphrase with a fixed salt and iteration count. It then creates encrypt and decrypt Cipher
 * objects for that key's algorithm and initialises both with the same parameters. encrypt and
 * decrypt convert between UTF-8 text and Base64-wrapped cipher bytes, returning null on any
 * failure.
 */
package vn.alvirix.util.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher extends CipherBase {
  byte[] salt = {
      (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04,
      (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08};
  int iterationCount = 19;
  Cipher encryptor;
  Cipher decryptor;

  PbeCipher(String uniquePh){
    try {
      SecretKey key = deriveKey(uniquePh);
      // If deriveKey returned null, key.getAlgorithm() throws a NullPointerException that neither
      // catch handles, so construction fails.
      encryptor = Cipher.getInstance(key.getAlgorithm());
      decryptor = Cipher.getInstance(key.getAlgorithm());
      initCiphers(key);
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void initCiphers(SecretKey key) {
    // Both ciphers reuse the salt and count from deriveKey, so instances built from the same
    // passphrase decrypt each other's output.
    PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,
        iterationCount);
    try {
      encryptor.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
      decryptor.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
  }

  @Override
  public String encrypt(String str) {
    try {
      byte[] utf8 = str.getBytes("UTF8");
      // doFinal resets the cipher to its initialised state, so the same encryptor serves every
      // later call.
      byte[] enc = encryptor.doFinal(utf8);
      return Base64Coder.encode(enc);
    } catch (Exception e) {
      e.printStackTrace();
          }
    return null;
  }

  @Override
  public String decrypt(String str) {
    try {
      // Malformed Base64 or a mismatched key makes decode or doFinal throw, which the empty catch
      // turns into a null result.
      byte[] dec = Base64Coder.decode(str);
      byte[] utf8 = decryptor.doFinal(dec);
      return new String(utf8, "UTF8");
    } catch (Exception e) {
          }
    return null;
  }

  @Override
  protected SecretKey deriveKey(String passPhrase) {
    PBEKeySpec pbeKeySpec;
    SecretKeyFactory keyFactory;
    pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(),salt,iterationCount);
    SecretKey secretKey = null;
    try {
      keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
      secretKey = keyFactory.generateSecret(pbeKeySpec);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
    }
    return secretKey;
  }
}
