/*
 * Collects device facts for reporting, each through its own static call with no shared state.
 * Screen figures come from Display.getRealMetrics, invoked by reflection. Identity strings come
 * from Build and Settings.Secure. Kernel, CPU and memory details come from running cat on proc or
 * sysfs files and parsing the first matching line. Most getters also log the value they return.
 */
package com.lanvetix.decodertester.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DeviceUtils {

	/**
	 * Returns null only for a null context; if the reflective call fails, the exception is logged
	 * and the metrics object is returned as constructed.
	 */
	private static final DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics displayMetrics = null;
		if (null != context) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			Display display = wm.getDefaultDisplay();

			displayMetrics = new DisplayMetrics();

			try {
				@SuppressWarnings("rawtypes")
				Class c = Class.forName("android.view.Display");
				c.getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, displayMetrics);
			} catch (Exception e) {
				Log.info("DeviceUtils", "exception = " + e.getMessage());
			}
		}
		return displayMetrics;
	}

	/**
	 * Gives -1 for a null context; otherwise it ignores orientation, so a 1080x2340 screen gives
	 * 2340 in either rotation.
	 */
	public static int getLongerSide(Context context) {
		int longer = -1;
		if (null != context) {
			DisplayMetrics displayMetrics = getDisplayMetrics(context);
			longer = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}

		return longer;
	}

	/**
	 * Gives -1 for a null context; for the same 1080x2340 screen this gives 1080.
	 */
	public static int getShorterSide(Context context) {
		int shorter = -1;
		if (null != context) {
			DisplayMetrics displayMetrics = getDisplayMetrics(context);
			shorter = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}
		return shorter;
	}

	public static String getResolution(Context context) {
		String res = null;
		if (null != context) {
			StringBuilder sBuilder = new StringBuilder();
			// Putting the longer side first makes the text independent of rotation, e.g.
			// "2340x1080"; each side call fetches the metrics again.
			sBuilder.append(getLongerSide(context)).append('x').append(getShorterSide(context));
			Log.info("DeviceUtils", "getResolution() = " + sBuilder.toString());
			res = sBuilder.toString();
		}

		return res;
	}

	/**
	 * Gets the ANDROID_ID.
	 * 
	 * @param context
	 * @return deviceId
	 */
	public static String getDeviceId(Context context) {
		String androidId = null;
		if (null != context) {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.info("DeviceUtils", "getDeviceId() = " + androidId);

		}
		return androidId;
	}

	public static String getModel() {
		StringBuilder sBuilder = new StringBuilder();
		// The brand and model are joined by a dash, so brand "Acme" and model "X1" give "Acme-X1".
		sBuilder.append(Build.BRAND).append('-').append(Build.MODEL);
		Log.info("DeviceUtils", "getModel() model = %s", new Object[]{sBuilder.toString()});
		return sBuilder.toString();
	}

	public static String getAndroidVersion() {
		Log.info("DeviceUtils", "getAndroidVer() vesion = %s", new Object[]{Build.VERSION.RELEASE});
		return Build.VERSION.RELEASE;
	}

	public static int getDensityDpi(Context context) {
		// The context is passed straight to getDisplayMetrics without the null check the side
		// getters make, so this expects a non-null context.
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
		Log.info("DeviceUtils", "getDeviceDensityDpi: " + displayMetrics.densityDpi);
		return displayMetrics.densityDpi;
	}

	/**
	 * Reads the kernel version from /proc/version.
	 * 
	 * @return kernel version, or null if nothing was read
	 */
	public static String getKernelVersion() {
		Process process = null;

		String kernelVersion = null;

		try {

			process = Runtime.getRuntime().exec("cat /proc/version");

		} catch (IOException e) {

			e.printStackTrace();

		}
		// get the output line

		InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());

		BufferedReader b_reader = new BufferedReader(inputStreamReader, 8 * 1024);

		String output = "";
		String line = "";
		try {

			// Lines are joined with no separator between them.
			while ((line = b_reader.readLine()) != null) {

				output = output + line;
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		process.destroy();

		if (output != "") {

			// For "Linux version 4.19.113-abc (builder@host) ...", the text after "version " is
			// cut at its first space, giving "4.19.113-abc".
			int index = output.indexOf("version ");
			Log.info("DeviceUtils", output);

			kernelVersion = output.substring(index + "version ".length());

			index = kernelVersion.indexOf(" ");
			kernelVersion = kernelVersion.substring(0, index);

			Log.info("DeviceUtils", "kenal version is:" + kernelVersion);

		}

		return kernelVersion;
	}

	public static String getHardware() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(Build.HARDWARE).append('-').append(Build.BOARD);
		// Builds "HARDWARE-BOARD(N-cores"; the frequency part is optional, and the closing
		// parenthesis is added at the end.
		sBuilder.append('(').append(Runtime.getRuntime().availableProcessors()).append("-cores");

		BufferedReader b_reader = null;

		InputStreamReader inputStreamReader = null;

		Process process = null;

		try {

			process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

		} catch (IOException e) {

			e.printStackTrace();

		}

		inputStreamReader = new InputStreamReader(process.getInputStream());

		b_reader = new BufferedReader(inputStreamReader, 8 * 1024);
		try {
			String line = b_reader.readLine();
			// The frequency part is added only when the file yields a non-empty first line.
			if (null != line && false == line.isEmpty()) {
				// kHz to GHz
				float frequency = Float.valueOf(line) / 1E06F;
				sBuilder.append('/').append(frequency).append("GHz");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		process.destroy();

		sBuilder.append(')');

		String hardware = sBuilder.toString();

		Log.info("DeviceUtils", "getHardWare() = %s", new Object[]{hardware});
		return hardware;
	}

	public static String getCpuInfo() {
		Process process = null;
		String cpuInfo = null;

		try {
			process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
		} catch (IOException e) {
			e.printStackTrace();
		}

		BufferedReader b_reader = null;

		InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		b_reader = new BufferedReader(inputStreamReader, 64 * 1024);

		try {
			String line = null;
			while ((line = b_reader.readLine()) != null) {
				// Only the first line containing "Hardware" is used, and only the text between its
				// first and second colon is kept.
				if (line.contains("Hardware")) {
					cpuInfo = line.split(":")[1];
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		process.destroy();

		if (null != cpuInfo) {
			// Strips leading spaces only, not tabs: " XYZ" becomes "XYZ"; a value made only of
			// spaces is left unchanged.
			for (int i = 0; i < cpuInfo.length(); i++) {
				if (cpuInfo.charAt(i) != ' ') {
					cpuInfo = cpuInfo.substring(i);
					break;
				}
			}

		}

		Log.info("DeviceUtils", "getCPUInfo :" + cpuInfo);

		return cpuInfo;
	}

	public static String getMemTotal() {
		Process process = null;
		String memTotal = null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/meminfo");
		} catch (IOException e) {
			e.printStackTrace();
		}

		InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		BufferedReader b_reader = new BufferedReader(inputStreamReader, 8 * 1024);
		String line = null;
		try {
			while ((line = b_reader.readLine()) != null) {
				// A line such as "MemTotal:      3809000 kB" yields "3809000 kB" once the leading
				// spaces are stripped, so the unit stays in the result.
				if (line.contains("MemTotal")) {
					memTotal = line.split(":")[1];
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		process.destroy();

		if (null != memTotal) {
			// Same leading-space strip as in getCpuInfo.
			for (int i = 0; i < memTotal.length(); i++) {
				if (memTotal.charAt(i) != ' ') {
					memTotal = memTotal.substring(i);
					break;
				}
			}
		}

		Log.info("DeviceUtils", "getMemTotal() =" + memTotal);
		return memTotal;
	}

	public static String getOpenGlVersion(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The device configuration reports the supported OpenGL ES version as text, for example
		// "3.2".
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		String version = configurationInfo.getGlEsVersion();
		Log.info("DeviceUtils", "getOpenGlVersion() version =" + version);
		return version;
	}

	public static String getSdkVersion() {
		// Returns the API level as a string taken from Build.VERSION.SDK.
		return Build.VERSION.SDK;
	}

}
