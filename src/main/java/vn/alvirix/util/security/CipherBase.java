/*
 * Base for string ciphers: encrypt, decrypt, deriveKey and initCiphers are stubs that subclasses
 * override, while tokens come from one SecureRandom held per instance.
 */
package vn.alvirix.util.security;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class CipherBase {
  static final byte[] hexDigits =
    {   '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private SecureRandom random = new SecureRandom();

  public String encrypt(String str) {
    return null;
  }

  public String decrypt(String str) {
    return null;
  }

  protected SecretKey deriveKey(String passPhrase) {
    return null;
  }

  public void initCiphers(SecretKey key) {
  }

  public String nextToken() {
    return generateToken();
  }

  public String generateToken() {
    // 130 random bits printed in base 32 give at most 26 characters, and fewer when leading bits
    // are zero.
    return new BigInteger(130, random).toString(32);
  }

}
