/*
 * Finds the ICC-handling application whose package name fits the pattern and reports it as a
 * GfePackage. The package name is normalized, and the result includes the activity name and the
 * "IccVersionName" value from its manifest metadata. Only the first match in IccResolver's order
 * is used.
 */
package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.solmetro.gt.protocol.IccResolver;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GfePackageResolver {

	/**
	 * Group 1 captures any run of non-dot characters directly before "gfe"; the ".edge" and
	 * ".corp.<segment>" suffixes are optional.
	 */
	private static final Pattern gfePattern = Pattern.compile("com\\.good\\.android\\.([^.]*)gfe(?:\\.edge)?(?:\\.corp\\.[^.]+)?");

	public static GfePackage findGfePackage(final Context context) {
		GfePackage gfePackage = null;

		List<ResolveInfo> resolveInfos = IccResolver.queryIccActivities(context);
		PackageManager packageManager = context.getPackageManager();
		for (ResolveInfo it : resolveInfos) {
			final ActivityInfo activity = it.activityInfo;
			final String packageName = activity.applicationInfo.packageName;
			final String normalizedPackageName = normalizePackageName(packageName);
			if (null == normalizedPackageName) {
				continue;
			}

			final String activityName = activity.name;
			// The activity's class name must contain the normalized package name, or the candidate
			// is skipped.
			if (-1 == activityName.indexOf(normalizedPackageName)) {
				continue;
			}

			ApplicationInfo applicationInfo = null;
			try {
				// Metadata is read from the normalized package name, not the original one; if that
				// package is missing, versionName stays null.
				applicationInfo = packageManager.getApplicationInfo(normalizedPackageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
			Bundle bundle = applicationInfo != null ? applicationInfo.metaData : null;
			String versionName = null;
			if (bundle != null) {
				versionName = bundle.getString("IccVersionName");
			} else {
				Log.d("getGfePackage", "No metadata found from GFE AndroidManifest.");
			}
			gfePackage = new GfePackage(normalizedPackageName, activityName, versionName);
			break;
		}

		return gfePackage;
	}

	/**
	 * Returns null when the name does not fully match. If group 1 is empty, the name is returned
	 * unchanged; otherwise group 1 is deleted, so a segment written "xgfe" becomes "gfe". The name
	 * must not be null.
	 */
	public static String normalizePackageName(final String packageName) {
		String normalizePackageName = null;

		Matcher matcher = gfePattern.matcher(packageName);
		if (matcher.matches()) {
			int start = matcher.start(1);
			int end = matcher.end(1);
			if (start != end) {
				StringBuilder stringBuilder = new StringBuilder(packageName);
				stringBuilder.delete(start, end);
				normalizePackageName = stringBuilder.toString();
			} else {
				normalizePackageName = packageName;
			}
		}

		return normalizePackageName;
	}
}
