/*
 * Works out which installed app and component should receive an inter-container command for a
 * target name, by asking the package manager for components that answer one intent action.
 * resolveInternal first searches services when the mode setting is "2". It then searches
 * activities by full, package or bare-name match, with a prefix fallback, and finally applies an
 * optional version check. Each step builds a new IccResolution rather than changing one, and a
 * not-installed resolution with null fields is returned when nothing fits.
 */
package com.solmetro.gt.protocol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.solmetro.gt.mode.ModeSettings;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.List;

public final class IccResolver {

	private static final String TAG = IccResolver.class.getSimpleName();
	
	/**
	 * Lists activities declaring the ICC command action with no query flags, so their metaData is
	 * not loaded; the activity passes below read only package and class names.
	 */
	public static List<ResolveInfo> queryIccActivities(final Context context) {
		final List<ResolveInfo> resolveInfoList = context.getPackageManager()
				.queryIntentActivities(new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"), 0);

		return resolveInfoList;		
	}

	/**
	 * GET_META_DATA is needed here because the service pass reads GD_ICC_VERSION from
	 * serviceInfo.metaData.
	 */
	private static List<ResolveInfo> queryIccServices(final Context context) {
		final List<ResolveInfo> resolveInfoList = context.getPackageManager()
				.queryIntentServices(new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"), PackageManager.GET_META_DATA);
		return resolveInfoList;
	}
	
	/**
	 * A found app counts only if its package versionName equals requiredVersion, ignoring case;
	 * otherwise the result is reset to not installed.
	 */
	public static IccResolution resolveWithVersion(final Context context, final String target, final String requiredVersion) {
		return resolveInternal(context, target, requiredVersion);
	}
	
	public static IccResolution resolve(final Context context, final String target) {
		return resolveInternal(context, target, null);
	}
	
	/**
	 * Returns true only for an installed package whose versionName matches; a missing package is
	 * logged and gives false, and a null requiredVersion always gives false.
	 */
	private static boolean checkPackageVersion(Context context, String aPackageName, String requiredVersion) {
		if (context == null) {
			throw new IllegalArgumentException("A valid context must be provided");
		}
		if(aPackageName == null) {
			throw new IllegalArgumentException("Package name is mandatory");
		}
		final PackageManager packageManager = context.getPackageManager();
		try {
			final int mask = PackageManager.GET_META_DATA;
			final PackageInfo packageInfo = packageManager.getPackageInfo(aPackageName, mask);
			if(requiredVersion != null && requiredVersion.equalsIgnoreCase(packageInfo.versionName)) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("checkPackageVersion", "Unable to query PackageInfo from pm for package: " + aPackageName, e);
		}
		return false;
	}
	
	
	private static IccResolution resolveInternal(final Context context, String target, final String requiredVersion) {
            
            // strip the service class suffix from the target
            if (target.contains("com.solmetro.gd.service.GDIccService")){
                int endIndexShortName = target.indexOf("com.solmetro.gd.service.GDIccService") - 1;
                target = target.substring(0, endIndexShortName);
            }
            
            boolean checkVersion = requiredVersion != null;
            IccResolution resolution = new IccResolution(false, null, null, null, null, null);
            
            // Only mode "2" runs the service search; other modes go straight to activities.
            String modeVal = ModeSettings.getMode(context);
            if (modeVal.equals("2")){
                final List<ResolveInfo> serviceList = queryIccServices(context);
                if (serviceList != null) {                
                    for (final ResolveInfo resolveInfo : serviceList) {
                            final String servicePackageName = resolveInfo.serviceInfo.packageName;
                            
                            if (servicePackageName.equals(context.getPackageName())) continue; //if app tries to connect to itself do nothing
                            
                            // An exact package match always takes the service, so a later exact
                            // match in the list replaces an earlier one.
                            if (target.equals(servicePackageName)){
                                final Bundle metaData = resolveInfo.serviceInfo.metaData;
                                if (metaData != null) {
                                    // Bundle.getFloat returns 0.0 for a missing key, so metadata
                                    // without GD_ICC_VERSION yields the string 0.0, while a stored
                                    // 2.1 yields 2.1.
                                    final String versionValue = Float.toString(metaData.getFloat("GD_ICC_VERSION"));
                                    resolution = new IccResolution(true, servicePackageName, null, "com.solmetro.gd.service.GDIccService", versionValue, target);
                                }
                                else {
                                    resolution = new IccResolution(true, servicePackageName, null, "com.solmetro.gd.service.GDIccService", null, target);
                                }
                            }
                        
                            // Example: service a.b and target a.b.iccReceivingActivity leave the
                            // suffix .iccReceivingActivity, which is accepted only if no match is
                            // held yet; an exact match leaves an empty suffix, which fails this
                            // test.
                            if (target.startsWith(servicePackageName)){
                                String suffix = target.substring(servicePackageName.length());                          
                                if (suffix.equalsIgnoreCase(".iccReceivingActivity")){
                                    if (!resolution.isInstalled()){
                                        final Bundle metaData = resolveInfo.serviceInfo.metaData;
                                        if (metaData != null) {
                                            final String versionValue = Float.toString(metaData.getFloat("GD_ICC_VERSION"));
                                            resolution = new IccResolution(true, servicePackageName, null, "com.solmetro.gd.service.GDIccService", versionValue, target);
                                        }
                                        else {
                                            resolution = new IccResolution(true, servicePackageName, null, "com.solmetro.gd.service.GDIccService", null, target);
                                        }
                                    }                                                                                                                              
                                }
                            }                        
                    }
                }
                
                // A service hit returns here, before the version check at the end of the method.
                if (resolution.isInstalled()) {
                    return resolution;
                }
            }
            
		// Reached in every mode other than "2", and in mode "2" when no service matched.
		final List<ResolveInfo> activityList = queryIccActivities(context);
		if (activityList != null) {
			for (final ResolveInfo resolveInfo : activityList) {
				// Entries whose class is IccActivity are skipped in both activity passes.
				if (!resolveInfo.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName())) {
					// Full-name match on package, dot and class; it always overwrites the current
					// choice, so the last such entry in the list wins.
					if (target.equalsIgnoreCase(resolveInfo.activityInfo.packageName + "." + resolveInfo.activityInfo.name)) {
						GTLog
								.log(16, TAG, "isAppInstalled(" + target
										+ ") TRUE \n");
						resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
								resolveInfo.activityInfo.name, null, null, target);
					} else if (target.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
						if (!resolution.isInstalled()) {
							resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
									resolveInfo.activityInfo.name, null, null, target);
						}
						else if (resolution.isInstalled() 
								&& resolution.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity")) {
							resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
									resolveInfo.activityInfo.name, null, null, target);
						}
					} else if (target.equalsIgnoreCase(resolveInfo.activityInfo.name)) {
						GTLog
								.log(16, TAG, "isAppInstalled(" + target
										+ ") TRUE \n");
						if (!resolution.isInstalled()) {
							resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
									resolveInfo.activityInfo.name, null, null, target);
						}
					}
				}
			}

			if (!resolution.isInstalled()) // fall back on partial match
			{
				// Example: target a.b.Foo gives dotIndex 3 and package a.b, which is then matched
				// with the same preference as above.
				final int dotIndex = target.lastIndexOf(".");

				// No dot, or only a leading one, means no package can be cut out; the empty
				// resolution is returned without the version check.
				if (dotIndex <= 0) {
					GTLog
							.log(12, TAG, "isAppInstalled(" + target
									+ ") IN - badly formatted Activity name");
					return resolution;
				} else {
					final String packageName = target.substring(0, dotIndex);

					for (final ResolveInfo resolveInfo : activityList) {
						if (!resolveInfo.activityInfo.name.equalsIgnoreCase(IccActivity.class.getName())) {
							if (packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
								if (!resolution.isInstalled()) {
									resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
											resolveInfo.activityInfo.name, null, null, target);
								}
								else if (resolution.isInstalled() 
										&& resolution.getActivityName().equals("com.solmetro.gd.GDIccReceivingActivity")) {
									resolution = new IccResolution(true, resolveInfo.activityInfo.packageName,
											resolveInfo.activityInfo.name, null, null, target);
								}
							}
						}
					}
				}
			}
		}
		
		// Skipped when nothing was found; a failed check discards the match entirely.
		if(checkVersion && resolution.isInstalled()) {
			if(!IccResolver.checkPackageVersion(context, resolution.getPackageName(), requiredVersion)) {
				resolution = new IccResolution(false, null, null, null, null, null);
			}
		}
		
		GTLog.log(16, TAG, "isAppInstalled(" + target + ") " + resolution.isInstalled() + "\n");
		
		return resolution;
	}	
}
