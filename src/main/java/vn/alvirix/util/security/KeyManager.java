/*
 * Builds the security helpers from one passphrase: the load parameters' unique ID, or a fixed
 * default when that is null or empty. The passphrase is trimmed and used to build two PBE ciphers,
 * along with a SHA-256 hasher.
 */
package vn.alvirix.util.security;

import vn.alvirix.util.LoadParam;

public class KeyManager {
  private final String keyHead = "MIIBIjANBgkqhki";
  private final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
  private final String defaultKey = "DEFAULT_PASSPHRASE_PLACEHOLDER";
  private String activeKeyHead = keyHead;
  private String activePublicKey = publicKey;
  private String uniqueId = null;

  private CipherBase primaryCipher;
  private CipherBase secondaryCipher;
  private Sha256Hasher hasher;

  public KeyManager(LoadParam loadParam){
    if (loadParam != null) {
      uniqueId = loadParam.getUniqueID();
    }
    // fall back to the default passphrase when no unique ID is available
    if ((uniqueId == null) || uniqueId.equals("")) {
      uniqueId = defaultKey;
    }
    // Trimming comes after the empty check, so an ID of only spaces gives an empty passphrase
    // rather than the default.
    uniqueId = uniqueId.trim();
    primaryCipher = new PbeCipher(uniqueId);
    secondaryCipher = new PbeCipher(uniqueId);
    hasher = new Sha256Hasher();
  }
}
