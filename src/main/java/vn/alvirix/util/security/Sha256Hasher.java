/*
 * Hashes strings with one shared SHA-256 MessageDigest and returns the digest as Base64 text, or
 * null when hashing fails.
 */
package vn.alvirix.util.security;

import java.security.MessageDigest;

public class Sha256Hasher {
  private MessageDigest mDigest;

  Sha256Hasher() {
    try {
      mDigest = MessageDigest.getInstance("SHA-256");
    } catch (Exception e) {
          }
  }

  public String hashString(String str) {
    try {
      byte[] utf8 = str.getBytes("UTF8");
      mDigest.update(utf8);
      byte[] digest = mDigest.digest();
      return Base64Coder.encode(digest);
    } catch (Exception e) {
          }
    return null;
  }

  /**
   * Digests whatever was fed since the last digest call; right after hashString that is nothing,
   * giving the hash of empty input.
   */
  public String finishDigest() {
    try {
      byte[] digest = mDigest.digest();
      return Base64Coder.encode(digest);
    } catch (Exception e) {
          }
    return null;
  }
}
