/*
 * A preference manager keyed by the hashed device ID. Overriding getDeviceSignature changes both
 * the pass phrase chosen at construction and every checksum.
 */
package vn.alvirix.util.security;

import android.content.Context;

public class DeviceSignaturePreferenceManager extends AlvirixPreferenceManager {
	public DeviceSignaturePreferenceManager(Context context, String strPackageName, String fileName, int algor) {
		super(context, strPackageName, fileName, algor);
	}

	@Override
    protected String getDeviceSignature() {
		return getDeviceId();
	}
}
