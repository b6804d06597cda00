/*
 * Keeps a registry of the services that applications offer one another: an application validates
 * and stores its own ServicesRegistryEntry, and any caller can read the entries of other packages.
 * The set of packages is every application that resolves the ICC command action. Registration
 * checks the entry, confirms the caller is in that set, checks its address, and then saves a clone
 * carrying the caller's package name as appId. Queries load each package's entry with
 * ServicesRegistryStore.loadFromPackage; the update methods load the caller's own entry with load,
 * change it, and save it back.
 */
package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GTServiceDiscovery {

	/**
	 * Any validation failure below is thrown inside the try, so the catch at the end wraps it.
	 * Callers see "Failed to register service for ..." with the specific reason as the cause;
	 * appId is still null in that message if the entry itself was null.
	 */
	public static void registerServices(Context context, ServicesRegistryEntry regItem) throws ServicesRegistryException {
		String appId = null;
		try {
			if (regItem == null) {
				throw new ServicesRegistryException("null ServicesRegistryEntry parameter");
			}
			List<ServiceItem> services = regItem.getServiceItems();
			if (services == null || services.size() == 0) {
				throw new ServicesRegistryException("No services specified in ServicesRegistryEntry");
			}
			String address = regItem.getAppAddress();
			if (address == null) {
				throw new ServicesRegistryException("No appAddress specified for activity in ServicesRegistryEntry");
			}
			address = address.trim();
			
			appId = context.getPackageName();
			boolean found = false;
			// The caller's own package must resolve the ICC command action, or registration is
			// refused.
			List<ApplicationInfo> apps = getRegisteredApplications(context);
			for (ApplicationInfo app : apps) {
				if (appId.equals(app.packageName)) {
					found = true;
					break;
				}
			}
			
			// if appId is not a GD application throw exception 
			if (!found) {
				throw new ServicesRegistryException("Application " + appId + " is not a GD application. Please verify that your Android manifest "
						+ " complies with GD requirements.");
			}
			
			// if appAddess is not the default value=appId make sure that it is a valid activity
			if (!address.equals(appId)) {
				PackageManager pm = context.getPackageManager();
				// An unknown package raises NameNotFoundException, which the outer catch also
				// wraps.
				PackageInfo packageInfo = pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
				ActivityInfo[] activities = packageInfo.activities;
				if (activities == null || activities.length==0) {
					throw new ServicesRegistryException("No activites found for application " + appId);
				}
				found = false;
				for (ActivityInfo ai : activities) {
					if (address.equals(ai.name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new ServicesRegistryException("appAddress " + address + " is not a valid activity for application " + appId);
				}
			}
			// setAppId is applied to a clone, so the caller's regItem is left unchanged; the clone
			// also copies each ServiceItem.
			ServicesRegistryEntry regItemClone = (ServicesRegistryEntry) regItem.clone();
			regItemClone.setAppId(appId);
			ServicesRegistryStore.save(context, regItemClone);
		} catch (Exception e) {
			throw new ServicesRegistryException("Failed to register service for " + appId, e);
		}
	}
	
	/**
	 * Packages with no stored entry are skipped, so the list is empty when no registered
	 * application has an entry.
	 */
	public static List<ServicesRegistryEntry> getServicesRegistry(Context context) throws ServicesRegistryException {
		try {
			List<ServicesRegistryEntry> entries = new ArrayList<ServicesRegistryEntry>();
			List<ApplicationInfo> apps = getRegisteredApplications(context);
			for (ApplicationInfo app : apps) {
				ServicesRegistryEntry entry = ServicesRegistryStore.loadFromPackage(context, app.packageName);
				if (entry != null) {
					entries.add(entry);
				}
			}
			return entries;
		} catch (Exception e) {
			throw new ServicesRegistryException("Failed to read services registry.", e);
		}
	}
	
	/**
	 * Returns a new empty list for a null appId, for a package outside the ICC set, or for a
	 * package with no entry; otherwise it returns the entry's own list, which getServiceItems
	 * wraps as unmodifiable.
	 */
	public static List<ServiceItem> getServicesSupportedByApp(Context context, String appId) throws ServicesRegistryException {
		List<ServiceItem> services = new ArrayList<ServiceItem>();
		
		if (appId != null) {
			// check if appId is a GD application and return empty services if not 
			boolean found = false;
			List<ApplicationInfo> apps = getRegisteredApplications(context);
			for (ApplicationInfo app : apps) {
				if (appId.equals(app.packageName)) {
					found = true;
					break;
				}
			}	
	
			if (!found) {
				return services;
			}

			try {
				ServicesRegistryEntry entry = ServicesRegistryStore.loadFromPackage(context, appId);
				if (entry == null) {
					return services;
				}
				List<ServiceItem> entryServices = entry.getServiceItems();
				if (entryServices != null) {
					services = entryServices;
				}
				
			} catch (Exception e) {
				throw new ServicesRegistryException("Failed to read services registry.", e);
			}
		}
		
		return services;
	}
	
	/**
	 * A null requested version matches any version of the serviceId; otherwise the versions must
	 * be equal. For example, asking for ("print", null) matches an item ("print", "2"). Each entry
	 * adds at most one SupportingApp because of the break. If the package's ApplicationInfo cannot
	 * be found, nothing is added and later items of that entry are still tried.
	 */
	public static List<SupportingApp> getAppsSupportingService(Context context, ServiceItem service) throws ServicesRegistryException {
		List<SupportingApp> entries = new ArrayList<SupportingApp>();
		if (service != null) {
			List<ServicesRegistryEntry> registry = getServicesRegistry(context);
			if (registry.size() == 0) {
				return entries;
			}
			String serviceId = service.getServiceId();
			String version = service.getServiceVersion();
			for (ServicesRegistryEntry entry : registry) {
				List<ServiceItem> services = entry.getServiceItems();
				if (services != null && services.size() != 0) {
					for (ServiceItem item : services) {
						if (serviceId.equals(item.getServiceId())) {
							if (version == null) {
								ApplicationInfo app = findApplicationInfo(context, entry.getAppId());
								if (app != null) {
									entries.add(new SupportingApp(app, entry.getAppAddress()));
									break;
								}
							}
							else if (version.equals(item.getServiceVersion())) {
								ApplicationInfo app = findApplicationInfo(context, entry.getAppId());
								if (app != null) {
									entries.add(new SupportingApp(app, entry.getAppAddress()));
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return entries;
	}
	
	/**
	 * Removal goes through ServiceItem.equals, so both serviceId and serviceVersion must match.
	 * The store is written only when something was actually removed.
	 */
	public static boolean unregisterService(Context context, ServiceItem serviceToRemove) throws ServicesRegistryException {
		boolean modified = false;
		if (serviceToRemove != null) {
			try {
				ServicesRegistryEntry entry = ServicesRegistryStore.load(context);
				if (entry != null) {
					modified = entry.removeServiceItem(serviceToRemove);
					if (modified) {
						ServicesRegistryStore.save(context, entry);
					}
				}
			} catch (Exception e) {
				throw new ServicesRegistryException("Failed to update services registry.", e);
			}
		}
		return modified;
	}
	
	/**
	 * Replaces the first item with the same serviceId whatever its version, and saves only when a
	 * replacement happened.
	 */
	public static boolean updateService(Context context, ServiceItem serviceToUpdate) throws ServicesRegistryException {
		boolean updated = false;
		if (serviceToUpdate != null) {
			try {
				ServicesRegistryEntry entry = ServicesRegistryStore.load(context);
				if (entry != null) {
					updated = entry.updateServiceItem(serviceToUpdate);
					if (updated) {
						ServicesRegistryStore.save(context, entry);
					}
				}
			} catch (Exception e) {
				throw new ServicesRegistryException("Failed to update services registry.", e);
			}
		}
		return updated;
	}
	
	/**
	 * Whenever the caller has an entry, it is saved and true is returned, even if the name is
	 * unchanged.
	 */
	public static boolean updateAppName(Context context, String appName) throws ServicesRegistryException {
		boolean updated = false;
		if (appName != null) {
			try {
				ServicesRegistryEntry entry = ServicesRegistryStore.load(context);
				if (entry != null) {
					entry.updateAppName(appName);
					ServicesRegistryStore.save(context, entry);
					updated = true;
				}
			} catch (Exception e) {
				throw new ServicesRegistryException("Failed to update application name.", e);
			}
		}
		return updated;
	}
	
	// Collects the distinct applications that handle the ICC command action
	private static List<ApplicationInfo> getRegisteredApplications(Context context) {
		PackageManager packageManager = context.getPackageManager();    
		// This intent is never sent; it only serves as the query for resolving activities.
		Intent dummyIccCommandIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
		List<ResolveInfo> activityList = packageManager.queryIntentActivities(dummyIccCommandIntent, 0);
		List<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
		// One application with several matching activities yields several ResolveInfo objects; the
		// set keeps only the first per package name.
		Set<String> packages = new HashSet<String>();
		for (ResolveInfo info : activityList) {
			ApplicationInfo app = info.activityInfo.applicationInfo;
			if (packages.add(app.packageName)) {
				applications.add(app);
			}
		}
		return applications;
	}
	
	/**
	 * Returns null when the package is not installed; GET_META_DATA makes metaData available on
	 * the result.
	 */
	private static ApplicationInfo findApplicationInfo(Context context, String packageName) {
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		
		return applicationInfo;
	}	
}
