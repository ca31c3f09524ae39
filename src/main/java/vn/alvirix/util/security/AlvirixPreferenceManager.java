/*
 * Stores string, int and boolean values encrypted in two places: a properties file on external
 * storage and two private shared-preference stores. Each save draws a key phrase, encrypts it with
 * the phrase cipher, rekeys the value cipher from it, wraps and encrypts the value, and records a
 * checksum that also covers the device signature. Reads rebuild the value key from the stored
 * phrase, strip the wrapping and verify the checksum, trying the file first and the shared
 * preferences second.
 */
package vn.alvirix.util.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class AlvirixPreferenceManager {
	
	// cipher/cryptography algorithm
	public static final int SEC_ALGOR_DES = 1;
	/**
	 * Codes for the algor argument. Code 1 selects PbeCipher, 2 AesCipher and 3 BlowfishCipher in
	 * initCiphers.
	 */
	public static final int SEC_ALGOR_AES = 2;
	public static final int SEC_ALGOR_BLOWFISH = 3;

	private String packageName = null;
	// name of the shared preferences and of the properties file
	private String prefName;
	// properties file
	private File file;
	// Properties object
	private Properties properties;
	// checksum hasher
	private Sha256Hasher checksumTracker;
	// Cryptography algorithm (AES, DES, etc)
	private int algorithm;
	// Cipher objects for values and key phrases
	private CipherBase valueCipher;
	private CipherBase phraseCipher;

	// Wrapped around each value before it is encrypted
	private final String saltPrefix = "MIIBIjANBgkqhki";
	/**
	 * Together these add 15 plus 31 characters, so the readers reject any decrypted text shorter
	 * than 46 characters.
	 */
	private final String saltSuffix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";

	private String secondSaltPrefix = "MIIBIjANBgkqhki";
	private String secondSaltSuffix = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8";
	
	protected Context context;
	
	/**
	 * getDeviceSignature is overridable, so a subclass's version is the one called here. Context
	 * is set first because those versions read it.
	 */
	public AlvirixPreferenceManager(Context context, String strPackageName, String fileName, int algor) {
		this.context = context;
		this.prefName = fileName;
		this.algorithm = algor;
		this.packageName = strPackageName;
		initCiphers(this.getDeviceSignature());

        reloadProperties();
	}

	/**
	 * Keys both ciphers with a caller-supplied ID, so the encrypted phrases decrypt only in
	 * managers built with the same ID.
	 */
	public AlvirixPreferenceManager(Context context, String strPackageName, String fileName, int algor, String strUniqueID) {
		this.context = context;
		this.prefName = fileName;
		this.algorithm = algor;
		this.packageName = strPackageName;
		initCiphers(strUniqueID);

		reloadProperties();
	}
	
	/**
	 * Both ciphers get the same pass phrase. phraseCipher keeps that key, while valueCipher is
	 * rekeyed for every value read or saved.
	 */
	protected void initCiphers(String passPhrase) {
		switch (algorithm) {
			case SEC_ALGOR_DES: 
				valueCipher = new PbeCipher(passPhrase);
				phraseCipher = new PbeCipher(passPhrase);
				break;
			case SEC_ALGOR_AES: 
				valueCipher = new AesCipher(passPhrase);
				phraseCipher = new AesCipher(passPhrase);
				break;
			case SEC_ALGOR_BLOWFISH:
				valueCipher = new BlowfishCipher(passPhrase);
				phraseCipher = new BlowfishCipher(passPhrase);
				break;
		}
		checksumTracker = new Sha256Hasher();

	}

	// getters
	public int getIntValue(String key, int defVal) throws InvalidChecksumException {
		// first attempt to get the encrypted value
		String sVal = this.getStringValue(key, null);
		// No encrypted value was found. If no key phrase exists either, this falls back to a plain
		// int stored under the same name in the main store; otherwise it keeps defVal.
		if (sVal == null) {
			SharedPreferences pref1 = context.getSharedPreferences(prefName + "::key", Context.MODE_PRIVATE);
			SharedPreferences pref2 = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			String sKey = pref1.getString(key, null);
			if (sKey == null) {
				defVal = pref2.getInt(key, defVal);
			}
		}
		else {
			defVal = Integer.parseInt(sVal);
		}
		return defVal;
	}
	
	// setters
	public void saveValue(String key, int value) { 
		saveValue(key, value + "");
	}
	
	public boolean getBooleanValue(String key, boolean defVal) throws InvalidChecksumException {
		String sVal = this.getStringValue(key, null);
		// Only the exact text true maps to true, and any other stored text gives false.
		return sVal != null ? sVal.equals("true") : defVal;
	}
	
	public void saveValue(String key, boolean value) { 
		saveValue(key, value ? "true" : "false");
	}
	
	public String getStringValue(String key, String defVal) throws InvalidChecksumException {
		// The hasher's finishDigest result is taken before this read hashes anything and is
		// accepted as an alternative match for the stored checksum.
		String sum = this.checksumTracker.finishDigest();
		
		String ret = defVal;
		//try to read value from config file
		reloadProperties();
		// The file is reloaded on every read, so edits made to it since the last load are seen.
		if (properties != null) {
			String sKey = (String)properties.get(key + "::phrase");
			String fKey = sKey != null ? (String)phraseCipher.decrypt(sKey) : null;
			
			String sVal = (String)properties.get(key);
			String sSum = (String)properties.get(key + "::sum");
			// All four file entries must exist to answer from the file. Once they do, the method
			// returns even if decryption fails, giving defVal without trying the shared
			// preferences.
			if (sKey != null && fKey != null && sVal != null && sSum != null) {
				valueCipher.initCiphers(valueCipher.deriveKey(fKey));
				String r = valueCipher.decrypt(sVal);
				if (r != null && r.length() >= (saltPrefix.length() + saltSuffix.length())) {
					// Example: a stored 7 decrypts to 47 characters, and substring(15, 16) yields
					// 7.
					ret = r.substring(saltPrefix.length(), r.length() - saltSuffix.length());
					
					// The checksum binds the wrapped plaintext, the device signature and the
					// ciphertext, so a changed signature makes it stop matching.
					String sValSum = this.checksumTracker.hashString(r + ":::" + this.getDeviceSignature() + ":::" + sVal);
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
						
						String sValSum = this.checksumTracker.hashString(r + ":::" + this.getDeviceSignature() + ":::" + sVal);
						// A missing checksum reads as defVal, so it passes only if defVal equals
						// one of the two accepted sums.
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
	
	public void saveValue(String key, String value) {
		// The value key comes from a token drawn from the value cipher. Only its encrypted form is
		// stored, so reading it back needs phraseCipher's key.
		String keyPhrase = this.valueCipher.nextToken();
		String fKey = this.phraseCipher.encrypt(keyPhrase);
		
		// Rekeying must come before encrypt, because valueCipher still holds the key of the last
		// value read or saved.
		this.valueCipher.initCiphers(this.valueCipher.deriveKey(keyPhrase));
		String newValue = this.saltPrefix + value + this.saltSuffix;
		String sVal = this.valueCipher.encrypt(newValue);
		
		//store to the file which used across applications
		String sumVal = this.checksumTracker.hashString(newValue + ":::" + this.getDeviceSignature() + ":::" +  sVal);
		// The file is written only if the last load succeeded. The whole property set, including
		// other keys, is rewritten, and errors are ignored.
		if (properties != null) {
			try {
				properties.setProperty(key + "::phrase", fKey);
				properties.setProperty(key, sVal);
				properties.setProperty(key + "::sum", sumVal);
				try (FileOutputStream out = new FileOutputStream(file)) {
					properties.save(out, null);
				}
			} catch (Exception e) {
				
			}
		}
		
		//store to stand-alone package
		storeValue(key, fKey, sVal, sumVal);
	}

	/**
	 * Writes the encrypted phrase to the key store, and the ciphertext and checksum to the main
	 * store. The two are committed synchronously, key store first.
	 */
	private void storeValue(String key, String fKey, String sVal, String sumVal)
	{
		
		SharedPreferences pref1 = context.getSharedPreferences(prefName + "::key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = pref1.edit();
		editor1.putString(key, fKey);
		
		SharedPreferences pref2 = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = pref2.edit();
		editor2.putString(key, sVal);
		editor2.putString(key + "::sum", sumVal);
		
		editor1.commit();
		editor2.commit();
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
		// The path is <external storage>/data/<packageName>/<prefName>.properties, so managers
		// given the same names share one file.
		File file1 = new File(Environment.getExternalStorageDirectory() + "/data/" + packageName + "/" +  prefName + ".properties");
		return file1;
	}
	
	/**
	 * Get device ID of this phone
	 */
	protected String getDeviceId()
	{
		// The build fields and the secure Android ID are concatenated and hashed with MD5, and the
		// 16 digest bytes become 32 uppercase hex characters.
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
			// Example: byte 0x0A gives a from toHexString, which is padded to 0a and upper-cased
			// to 0A.
			if (b <= 0xF) m_szUniqueID+="0";                                
			// add number to string
			m_szUniqueID+=Integer.toHexString(b);
		}                                                                                        
		m_szUniqueID = m_szUniqueID.toUpperCase();
		return m_szUniqueID;
	}
	
	protected String getDeviceSignature()
	{
		// Concatenation starts from a string, so each term appends one digit instead of adding.
		// The result is 35 followed by the last digit of each of 13 field lengths, 15 characters
		// in all; a 12-character field adds 2.
		return "35" + 
		Build.BOARD.length()%10 + Build.BRAND.length()%10 + 
		Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
		Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
		Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
		Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
		Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
		Build.USER.length()%10;
		
	}
	
	/**
	 * Removes the three entries from the file and rewrites it, then removes the phrase, the value
	 * and its checksum from the shared preferences.
	 */
	public void clearData(String key) {
		if (properties != null) {
			try {
				properties.remove(key + "::phrase");
				properties.remove(key);
				properties.remove(key + "::sum");
				try (FileOutputStream out = new FileOutputStream(file)) {
					properties.save(out, null);
				}
			} catch (Exception e) {
				
			}
		}
		
		//remove from stand-alone package
		SharedPreferences pref1 = context.getSharedPreferences(prefName + "::key", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = pref1.edit();
		editor1.remove(key);
		
		SharedPreferences pref2 = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor2 = pref2.edit();
		editor2.remove(key);
		editor2.remove(key + "::sum");
		
		editor1.commit();
		editor2.commit();
	}
	
	public void reloadProperties()
	{
		// If storage is not writable, properties keeps whatever the previous load left, which
		// starts as null.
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
				try (FileInputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (Exception e) {
					// A failed load sets properties to null. That disables file reads and writes
					// until a later load succeeds.
					properties = null;
				}
			}
		}
	}
}
