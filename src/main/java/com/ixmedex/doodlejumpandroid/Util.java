package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device facts reported to native and used for ad targeting.
 */
public class Util {

	/**
	 * Whether the app was installed from Google's app store, as the package manager names the
	 * installer.
	 */
	public static boolean ifga(Context context) {
		try {
			// The installer name is null for an app not installed through a store, and equals then
			// gives false. Any thrown error gives false too.
			return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Total RAM in MB, from the kernel's MemTotal; 0 if it can't be read.
	 */
	public static int deviceRamSize() {
		int sizeMb = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// Keeps every digit on the line, which is in kB: "MemTotal: 3918340 kB" gives
					// 3918340 / 1024 = 3826 MB.
					sizeMb = (int)(Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024);
					break;
				}
			}
			reader.close();
		} catch (Exception e) {
		}
		return sizeMb;
	}

	/**
	 * A tablet is a screen of size large or more.
	 */
	public static boolean isTablet(Activity activity) {
		// Size classes are ordered small, normal, large, xlarge, so xlarge counts as a tablet too.
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 0 for a low (up to mdpi), 1 for a medium (up to hdpi) and 2 for a high resolution screen.
	 */
	public static int getDeviceResolutionLevel(Activity activity) {
		int dpi = activity.getResources().getDisplayMetrics().densityDpi;
		// 160 dpi and below gives 0, up to 240 gives 1 (213 gives 1), and 320 and above gives 2.
		if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return 0;
		} else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			return 1;
		}
		return 2;
	}
}
