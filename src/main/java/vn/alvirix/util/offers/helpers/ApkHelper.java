/*
 * Filters offer products against what is already installed and by banner size, checks downloaded
 * APK files, and hands a valid APK to the system installer. Every check goes through the
 * PackageManager taken from the context in the constructor, and install also uses that context to
 * start the installer activity.
 */
package vn.alvirix.util.offers.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.ads.utils.offline.Product.Banner;

public class ApkHelper {
	
	private PackageManager packageManager;
	
	private Context context;
	
	public ApkHelper(Context context) {
		this.context = context;
		this.packageManager = context.getPackageManager();
	}
	
	/**
	 * Works on a copy, so the caller's list is left unchanged. A product whose package name is
	 * null or empty counts as not installed and is kept.
	 */
	public List<Product> removeInstalled(List<Product> list) {
		List<Product> copyList = new ArrayList<Product>();
		copyList.addAll(list);
		
		Iterator<Product> products = list.iterator();
		while (products.hasNext()) {
			Product p = products.next();
			if (this.isInstalled(p.getPackageName())) {
				copyList.remove(p);
			}
		}
		
		return copyList;
	}
	
	/**
	 * Keeps a product when at least one of its banners has the given size; the break adds it only
	 * once even if several banners match.
	 */
	public List<Product> filterByType(List<Product> list, Banner.Size bannerSize) {
		List<Product> result = new ArrayList<Product>();
		
		Iterator<Product> products = list.iterator();
		while (products.hasNext()) {
			Product p = products.next();
			
			Iterator<Banner> banners = p.getBanners().iterator();
			while (banners.hasNext()) {
				Banner banner = banners.next();
				if (banner.getSize().equals(bannerSize)) {
					result.add(p);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * A file counts as valid only if it exists and the package manager can parse it as a package
	 * archive.
	 */
	public boolean isValidApk(File f) {
		return f.exists() && packageManager.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_ACTIVITIES) != null;
	}
	
	public boolean isRecentApk(String path, Date today) {
		return isRecentApk(new File(path), today);
	}
	
	/**
	 * Example: 6 * 10 * 10000 = 600000 ms, so a file modified 9 minutes before today passes the
	 * age test and one modified 11 minutes before fails. The file must also parse as an archive,
	 * and any exception yields false.
	 */
	public boolean isRecentApk(File f, Date today) {
		boolean isRecentAPK = false;
		try {
			if (f.exists()) {
				// apk exist -> check in 10 mins
				if (today.getTime() - f.lastModified() <= ((long) 6 * 10 * 10000) //10 mins in ms
						&& packageManager.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_ACTIVITIES) != null) {
					isRecentAPK = true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isRecentAPK;
	}
	
	public void install(String path) {
		Log.i("AlvirixAdsLib", "start install:" + path);
		File f = new File(path);
		if (context != null && f != null) {
			if (!isValidApk(f)) {
				Log.i("AlvirixAdsLib", "invalidapk");
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("filepath", f.getAbsolutePath());
				intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
				// The context may not be an activity, and starting an activity from such a context
				// needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
	 * turned into false.
	 */
	public boolean isInstalled(String packageName) {
		if (packageName == null || packageName.equals("")) {
			return false;
		}
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException nfe) {
			return false;
		}
	}
	
}
