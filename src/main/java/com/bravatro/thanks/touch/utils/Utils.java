/*
 * Small stateless helpers used across the app. They read the installed package's version, the
 * device id and the screen size, turn a server timestamp into relative text, resolve a picked
 * image to a file path, and hand text or an update to other apps. The version and package lookups
 * turn NameNotFoundException into a plain fallback value instead of throwing.
 */
package com.bravatro.thanks.touch.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.bravatro.thanks.touch.log.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.exception(e);
			// Falls back to an empty name; getVersionCode below falls back to 0 in the same case.
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.exception(e);
			return 0;
		}
	}

	/**
	 * The device's ANDROID_ID, which stays the same for this device.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * createdAt is the server's "yyyy-MM-dd HH:mm:ss" in local time. Under a minute ago (or in
	 * the future) gives "just_now", which the callers localize; else a short text such as
	 * "5 min. ago". An unreadable value is returned as it is.
	 */
	public static String getElapsedTimeStr(Context context, String createdAt) {
		try {
			// Locale.US keeps the parsing of the pattern's digits independent of the device
			// locale; the parsed time is read in the device's time zone.
			long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt).getTime();
			long now = System.currentTimeMillis();
			if (now - time < DateUtils.MINUTE_IN_MILLIS) {
				return "just_now";
			}
			// Minute resolution, so seconds beyond the last whole minute are dropped from the
			// text.
			return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		} catch (ParseException e) {
			Debug.exception(e);
			return createdAt;
		}
	}

	/**
	 * The file path of a picked image, from the MediaStore DATA column; a uri no provider answers
	 * (a file uri) gives its own path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null) {
			return contentUri.getPath();
		}
		cursor.moveToFirst();
		// getColumnIndexOrThrow throws IllegalArgumentException when the provider's cursor lacks
		// the DATA column.
		String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		// Closed only after the value is read; the path string outlives the cursor.
		cursor.close();
		return path;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends message as plain text to the app of packageName.
	 */
	public static void sendMessageToOtherPackage(Context context, String packageName, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// setPackage limits the send to that one app; if it has no matching activity,
		// startActivity throws ActivityNotFoundException.
		intent.setPackage(packageName);
		context.startActivity(intent);
	}

	/**
	 * Opens this app's page in the Play store. url, the server's update link, is not used.
	 */
	public static void updateFromGooglePlay(Context context, String url) {
		// The market scheme is handled by the store app; if none is installed, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		context.startActivity(intent);
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0: 0 when
	 * equal, negative when version1 is older, positive when newer. E.g. "1.2" and "1.10" give a
	 * negative value, "1.0" and "1.0.0" give 0.
	 */
	public static int compareVersion(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Integer.parseInt throws NumberFormatException for a part that is not a plain
			// integer, such as "0-beta", and for the empty part in input like "1..2".
			int v1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int v2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (v1 != v2) {
				// Only -1 or 1 is returned for a difference, never the gap itself; e.g. "2.5"
				// against "2.10" stops at 5 versus 10 and gives -1.
				return v1 < v2 ? -1 : 1;
			}
		}
		return 0;
	}
}
