/*
 * A preset preference manager with a fixed folder and file name, DES-coded PBE ciphers, and key
 * names built from the folder name. Its device signature is the MD5-based device ID, which also
 * becomes the pass phrase when the inherited constructor calls initCiphers. create is the shortcut
 * that supplies all the presets.
 */
package vn.alvirix.util.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QPlayPreferenceManager extends AlvirixPreferenceManager {
	public static String PACKAGE_NAME = "vn.sunnet.util.qplay"; //used as the folder name of the properties file
	/**
	 * The properties file becomes DataLogin.properties under <external storage>/data/ followed by
	 * the folder name.
	 */
	public static String PREF_NAME = "DataLogin"; //use as file name

	//key names
	public static String USERNAME_KEY = PACKAGE_NAME + "." + "username";
	/**
	 * Key names are computed once when the class initialises, so assigning a new PACKAGE_NAME
	 * later does not change them.
	 */
	public static String TOKEN_KEY = PACKAGE_NAME + "." + "token";
	public static String ID_KEY = PACKAGE_NAME + "." + "id";
	public static String PASSWORD_KEY = PACKAGE_NAME + "." + "password";
	public static String VIRTUAL_NAME_KEY = PACKAGE_NAME + "." + "virtual_name";
	public static String PHONE_NUMBER_KEY = PACKAGE_NAME + "." + "phone_number";
	public static String SNG_ID_KEY = PACKAGE_NAME + "." + "sng_id";
	public static String EMAIL_KEY = PACKAGE_NAME + "." + "email";

	public QPlayPreferenceManager(Context context, String strPackageName, String fileName, int algor) {
		super(context, strPackageName, fileName, algor);
	}
	
	@Override
	protected String getDeviceSignature() {
		// Called from the inherited constructor, so the device ID is computed while the manager is
		// still being built.
		return getDeviceId();
	}
	
	/**
	 * Read device ID
	 */
	@Override
	protected String getDeviceId()
	{
		// Same hashing as the inherited getDeviceId: the build fields and Android ID are
		// MD5-hashed and written as 32 uppercase hex characters.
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

	public static QPlayPreferenceManager create(Context context)
	{
		// SEC_ALGOR_DES selects PbeCipher for both ciphers.
		return new QPlayPreferenceManager(context, PACKAGE_NAME, PREF_NAME, SEC_ALGOR_DES);
	}
}
