/*
 * Static helpers that report app and device facts: locale, package name and version, API level,
 * free space on the data partition and whether the device looks like a Kindle Fire. setContext
 * must be called first for the package name and version; until then both return an empty string.
 */
package com.evtetec.glendale.environmentmanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.Locale;

public class EnvironmentManagerBridge {

	private static Context mContext = null;
	
	public static void setContext(Context context)
	{
		mContext = context;
	}
	
	
	// get current locale
	public static String getLocale()
	{
		Locale locale = Locale.getDefault();
		
		// Locale.toString gives forms such as en_US.
		return locale.toString();
	}
	
	
	// get the bundle identifier ("my.bundle.identifier") equivalent
	public static String getBundleIdentifier()
	{
		String bundleID = ""; 
		
		
		if(mContext != null)
		{
			bundleID = mContext.getPackageName();	
		}
		
		return bundleID;
	}
	
	public static String getBundleVersion()
	{
		String version = "";
		PackageInfo pInfo;
		if(mContext != null)
		{
			try {
				// Any failure here, such as the package lookup throwing, is logged and leaves the
				// empty string.
				pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				version = pInfo.versionName;
		    } catch (Exception e) {
				Log.e("EnvironmentManagerBridge", "Error getBundleVersion() " + e.toString());
		    }
		}
		
		return version;
	}
	
	public static int getAPILevel()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public static int getDiskSpaceFreeMegabytes()
	{
		int freeSpace = 0;
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The int block count times the long block size is computed in long, so large partitions
		// don't overflow int. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes;
		// dividing by 1024 twice gives 3906.25, which the cast truncates to 3906.
		@SuppressWarnings("deprecation")
		double availBytes = stat.getAvailableBlocks()
		       * (long)stat.getBlockSize();
		//One binary megabyte equals 1,048,576 bytes
		//One decimal megabyte equals 1,000,000 bytes
		double mbAvailSpace = availBytes / 1024 / 1024;
		
		freeSpace = (int)mbAvailSpace;
		
		return freeSpace;
	}
	
	public static boolean getIsKindleFire()
	{
		// True only when the manufacturer is exactly Amazon and the model is Kindle Fire or starts
		// with KF; the comparisons are case-sensitive.
		return (android.os.Build.MANUFACTURER.equals("Amazon") && (android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF")));
	}
}
