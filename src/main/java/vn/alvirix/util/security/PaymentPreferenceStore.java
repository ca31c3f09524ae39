/*
 * Reads one encrypted entry, the payment content, stored by the same scheme as
 * AlvirixPreferenceManager but always with PBE ciphers. The pass phrase is the hashed device ID
 * followed by a partner key, which is read from a separate device-signature preference store in
 * the same external folder. getValue tries the properties file first and then the private shared
 * preferences, and verifies a checksum that includes the freshly rebuilt pass phrase.
 */
package vn.alvirix.util.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import vn.alvirix.util.LoadParam;

public class PaymentPreferenceStore {

	private Context context;
	private LoadParam loadParam;
	private String packageName = null;

	private DeviceSignaturePreferenceManager partnerPreferences;
	/**
	 * The partner key from the last buildPassphrase call; it is empty when none was found.
	 */
	private String partnerKey = "";
	
	// name of the shared preferences and of the properties file
	private String prefName;
	// properties file
	private File file;
	// Properties object
	private Properties properties;
	// checksum hasher
	private Sha256Hasher checksumTracker;

	// Cipher objects for values and key phrases
	private CipherBase valueCipher;
	private CipherBase phraseCipher;

	// Wrapped around each value before it is encrypted
	private final String saltPrefix = "MIIBIjANBgkqhki";
	private final String saltSuffix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";

	private final String extendedSaltPrefix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ";
	private final String extendedKeyPrefix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ8bJkj6/QIaiftUKnZalRQNOTpCJ3VJPsePT2G7fmPLjsfQ3V3/3iAqem3KRVEN2e";
	private final String extendedKeyMiddle = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm9mNv0Xb1qhmXCA57kZ8bJkj6/QIaiftUKnZalRQNOTpCJ3VJPsePT2G7fmPLjsfQ3V3/3iAqem3KRVEN2ehNmLI6Fm04fGKEI6WFenaZfl4ZZqhLslF1wCfymM3GRY6HMhrO5PjznUMJ7Q6s/LSiRU1EapAVIlaQK4QrqE2MiKnTsgImyugZ7mGg9h33ictQ/x4coSqR61c/nKT/Ce";
	private final String extendedKeySuffix = "04fGKEI6WFenaZfl4ZZqhLslF1wCfymM3GRY6HMhrO5PjznUMJ7Q6s/LSiRU1Ea";

	private String altSaltPrefix = "MIIBIjANBgkqhki";
	private String altSaltSuffix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";

	public PaymentPreferenceStore(Context context) {
		this.initialize(context);
	}

	private void initialize(Context context) {
		this.context = context;
		// A fixed store name, used for both shared-preference files and the properties file.
		prefName = "REFPARTNERPAYMENTCONTENT";

		//load param
		loadParam = new LoadParam(context);
		
		// packageName must be set before buildPassphrase, which uses it in the partner store's
		// folder name.
		this.packageName = context.getPackageName();
		initCiphers(buildPassphrase());

		loadProperties();
	}

	protected void initCiphers(String passPhrase) {
		// Both ciphers start with the same pass phrase, and valueCipher is rekeyed for each value
		// read.
		valueCipher = new PbeCipher(passPhrase);
		phraseCipher = new PbeCipher(passPhrase);
		this.checksumTracker = new Sha256Hasher();
	}

	public String getPaymentContent()
	{
		// Returns null when the entry is absent, cannot be decrypted or fails its checksum,
		// because the checksum exception is swallowed.
		String sVal = null;
		try {
			sVal = this.getValue("payment_content_level1", null);
		} catch (InvalidChecksumException e) {

		}
		return sVal;
	}

    /**
     * Follows the same lookup as AlvirixPreferenceManager.getStringValue. The file entries come
     * first, and the method returns as soon as all four exist; the key and value stores come next.
     * The rebuilt pass phrase takes the place of the device signature in the checksum.
     */
    public String getValue(String key, String defVal) throws InvalidChecksumException {
		String sum = this.checksumTracker.finishDigest();

		String ret = defVal;
		//try to read value from config file
		loadProperties();
		if (properties != null) {
			String sKey = (String)properties.get(key + "::phrase");
			String fKey = sKey != null ? (String)phraseCipher.decrypt(sKey) : null;

			String sVal = (String)properties.get(key);
			String sSum = (String)properties.get(key + "::sum");
			if (sKey != null && fKey != null && sVal != null && sSum != null) {
				valueCipher.initCiphers(valueCipher.deriveKey(fKey));
				String r = valueCipher.decrypt(sVal);
				if (r != null && r.length() >= (saltPrefix.length() + saltSuffix.length())) {
					// Strips the 15-character prefix and 31-character suffix. For example, 50
					// decrypted characters leave characters 15 to 18.
					ret = r.substring(saltPrefix.length(), r.length() - saltSuffix.length());

					// buildPassphrase re-reads the partner store on every call, so a changed
					// partner key can make checksums of existing values stop matching.
					String sValSum = this.checksumTracker.hashString(r + ":::" + buildPassphrase() + ":::" + sVal);
					if (sum.equals(sSum) || sValSum.equals(sSum)) {

					}
					else {
						//throw exception because checksum is different
						throw new InvalidChecksumException();
					}
				}
				return ret;
			}
		}

		SharedPreferences pref = context.getSharedPreferences(prefName + "::key", Context.MODE_PRIVATE);
		String sKey = pref.getString(key, null);
		if (sKey != null) {
			String fKey = phraseCipher.decrypt(sKey);
			if (fKey != null) {
				SharedPreferences pref2 = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				String sVal = pref2.getString(key, null);
				if (sVal != null) {
					valueCipher.initCiphers(valueCipher.deriveKey(fKey));
					String r = valueCipher.decrypt(sVal);
					if (r != null && r.length() >= (saltPrefix.length() + saltSuffix.length())) {
						ret = r.substring(saltPrefix.length(), r.length() - saltSuffix.length());

						String sValSum = this.checksumTracker.hashString(r + ":::" + buildPassphrase() + ":::" + sVal);
						// An absent checksum reads as defVal, which passes only if it equals an
						// accepted sum.
						String sSum = pref2.getString(key + "::sum", defVal);
						if (sum.equals(sSum)) {

						}
						else if (sValSum.equals(sSum)) {

						}
						else {
							//throw exception because checksum is different
							throw new InvalidChecksumException();
						}
					}
				}
			}
		}

		return ret;
	}

	/** Checks if external storage is available for read and write */
	private boolean isExternalStorageWritable() {
	    File state = Environment.getExternalStorageDirectory();
	    if (state.exists() && state.canWrite()) {
	        return true;
	    }
	    return false;
	}
	
	private File getPropertiesFile()
	{
		// The path is <external storage>/data/qstore/<packageName>/REFPARTNERPAYMENTCONTENT with
		// no extension. This is the folder that also holds the partner store's
		// REFPARTNERKEY.properties.
		File file1 = new File(Environment.getExternalStorageDirectory() + "/data/qstore/" + packageName + "/" +  prefName);
		return file1;
	}
	
	/**
	 * Get device ID of this phone
	 */
	public String getDeviceId()
	{
		// The same MD5 hash of build fields and Android ID as
		// AlvirixPreferenceManager.getDeviceId, giving 32 uppercase hex characters.
		String m_szDevIDShort = "35" + 
		Build.BOARD + Build.BRAND + 
		Build.CPU_ABI + Build.DEVICE + 
		Build.DISPLAY + Build.HOST + 
		Build.ID + Build.MANUFACTURER + 
		Build.MODEL + Build.PRODUCT + 
		Build.TAGS + Build.TYPE + 
		Build.USER; 
		
		String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String m_szSN = m_szDevIDShort+m_szAndroidID;
		MessageDigest messageDigest = null;
		
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(m_szSN.getBytes(), 0, m_szSN.length());
		byte p_md5Data[] = messageDigest.digest();
		
		String m_szUniqueID = new String();
		for (int i=0;i<p_md5Data.length;i++) {
			int b = (0xFF & p_md5Data[i]);                                                // if it is a single digit, make sure it has 0 in front (proper padding)
			if (b <= 0xF) m_szUniqueID+="0";                                
			// add number to string
			m_szUniqueID+=Integer.toHexString(b);
		}                                                                                        
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}
	
	private String buildPassphrase()
	{
		// The partner store is created once and reused. As a DeviceSignaturePreferenceManager, its
		// pass phrase and checksums come from this same device ID.
		if (this.partnerPreferences == null) {
			this.partnerPreferences = new DeviceSignaturePreferenceManager(context, "qstore/" + packageName, "REFPARTNERKEY", AlvirixPreferenceManager.SEC_ALGOR_DES);
		}
		partnerKey = "";
		try {
			// Any failure, including a checksum mismatch, leaves the partner key empty, so the
			// pass phrase falls back to the device ID alone.
			partnerKey = this.partnerPreferences.getStringValue("KEY", "");
		} catch (Exception e) {
			partnerKey = "";
		}
		return this.getDeviceId() + partnerKey;
	}
	
	public void loadProperties()
	{
		// Mirrors reloadProperties: it creates the file when missing and sets properties to null
		// when the file cannot be loaded, so getValue falls back to shared preferences.
		if (isExternalStorageWritable()) {
			file = getPropertiesFile();
			if (!file.exists()) {
				try {
					file.getParentFile().mkdirs();
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			if (file.exists()) {
				properties = new Properties();
				try {
					properties.load(new FileInputStream(file));
				} catch (Exception e) {
					properties = null;
				}
			}
		}
	}
	
}
