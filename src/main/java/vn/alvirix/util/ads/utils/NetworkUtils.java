/*
 * Reads device network facts and sends simple HTTP requests. The connectivity check needs the
 * network-state permission and rejects roaming. The address lookup walks every interface and
 * returns the first non-loopback address of the wanted family. The request helpers wrap
 * HttpRequest and turn any exception into null.
 */
package vn.alvirix.util.ads.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

import vn.alvirix.util.http.HttpRequest;
import vn.alvirix.util.http.HttpRequest.HttpMethod;

public class NetworkUtils {

	public static boolean isConnectedNotRoaming(Context context) {
		// Without ACCESS_NETWORK_STATE the method reports false before it queries the connectivity
		// service.
		if (!PermissionChecker.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, context))
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return !info.isRoaming();
		else
			return false;
	}

	public static String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a SIM in the ready state yields an operator code; otherwise, or with no telephony
		// service, the result is the empty string.
		if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			return tm.getSimOperator();
		}

		return "";
	}

	public static String getLocalIpAddress() {
		return getIpAddress(true);
	}

	public static String getIpAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						// Upper-casing makes IPv6 hex digits uniform, so "fe80::1" becomes
						// "FE80::1".
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
								int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
								// For example, "FE80::1%WLAN0" is cut at the '%' and becomes
								// "FE80::1".
								return delim < 0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		// Both an exception while enumerating and the absence of any matching address end here
		// with the empty string.
		return "";
	}

	public static String sendRequest(String url, HttpMethod method) {
		String result = null;
		try {
			HttpRequest request = new HttpRequest(url);
			// Any failure is printed and reported as null, so callers of sendRequest and sendPost
			// must check for null.
			result = request.request(method);
		} catch (Exception ex) {
			result = null;
			ex.printStackTrace();
		}
		return result;
	}

	public static String sendPost(String url) {
		return sendRequest(url, HttpMethod.POST);
	}
}
