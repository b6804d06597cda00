/*
 * Listens for system package-added and package-removed broadcasts and forwards only those for
 * packages the collector reports. It posts them as PackageEvent objects on the
 * "GD_PACKAGES_UPDATE" channel, where LaunchpadController's listener picks them up. register must
 * be called first, because until a collector is set every broadcast is ignored. The set of known
 * packages is rebuilt on each install and shrinks on each removal.
 */
package com.solmetro.launcher.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class PackageReceiver extends BroadcastReceiver {
	/**
	 * Packages reported by the collector; broadcasts for any other package are dropped.
	 */
	private final Set knownPackages;
	private PackageCollector filter;
	private static volatile PackageReceiver instance = null;

	public static synchronized PackageReceiver getInstance() {
		if(instance == null) {
			synchronized (PackageReceiver.class) {
				if(instance == null) {
					instance = new PackageReceiver();
				}
			}
		}
		return instance;
	}

	private PackageReceiver() {
		this.filter = null;
		this.knownPackages = new HashSet();
	}

	/**
	 * Replaces the collector, adds its current packages to the set and registers for both actions.
	 * Package broadcasts carry a "package:" data URI, so the filter must declare that scheme to
	 * receive them.
	 */
	public void register(Context context, PackageCollector filter) {
		this.filter = filter;
		this.filter.collectPackages(this.knownPackages);
		IntentFilter componentFilter = new IntentFilter();
		componentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		componentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		componentFilter.addDataScheme("package");
		context.registerReceiver(this, componentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName;
		if (this.filter != null) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// For a "package:" URI the scheme-specific part is the package name itself.
			packageName = data.getSchemeSpecificPart();
			if (!ServiceProviderCollector.isValidPackage(packageName)) {
				Logger.info(PackageReceiver.class, "[Package Manager Event] Invalid package name received. Skipped.");
				return;
            }
            PackageAction packageAction;

            if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                packageAction = PackageAction.GD_PACKAGE_INSTALLED;
            } else {
                packageAction = PackageAction.GD_PACKAGE_REMOVED;
            }
            // Re-collecting after an install lets a package that has just become a provider pass
            // the check below. On removal the old set is kept, so the removed package is still
            // recognized once.
            if(packageAction == PackageAction.GD_PACKAGE_INSTALLED){
                // reload the known packages list
                knownPackages.clear();
                this.filter.collectPackages(this.knownPackages);
            }
            if (!this.knownPackages.contains(packageName)) {
                Logger.info(PackageReceiver.class,
                        "[Package Manager Event] Package " + packageName + " is not in service providers list");
                return;
            } else {
                if (packageAction == PackageAction.GD_PACKAGE_REMOVED) {
                    // Dropped from the set so that a later removal event for the same package is
                    // ignored.
                    this.knownPackages.remove(packageName);
                }
                Logger.info(PackageReceiver.class,
                        "[Package Manager Event] package: " + packageName + ", event: " + packageAction);
                PackageEvent event = new PackageEvent(packageName, packageAction);

                EventBus.post(event, "GD_PACKAGES_UPDATE");
            }
		}
	}

  /**
   * Immutable pair of package name and action, read by PackageEventListener.
   */
  public static class PackageEvent {
    private final String packageName;
    private final PackageAction action;
    public PackageEvent(String packageName, PackageAction packageAction) {
      this.packageName = packageName;
      this.action = packageAction;
    }
    public PackageAction getAction() {
      return this.action;
    }
    public String getPackageName() {
      return this.packageName;
    }
  }

	enum PackageAction {
		GD_PACKAGE_REMOVED, GD_PACKAGE_INSTALLED;
	}
}
