/*
 * Delivers a launch request for one section of an app, either to the hosting app itself or to
 * another installed app. launch builds a parameter map holding the caller's display label and the
 * section's className. When the target package is the calling app, the map goes straight to the
 * hosting app's service listener. If no listener is set, the launching intent is returned as the
 * activity result instead. Other packages get the map through NetworkUtils.sendMessage. Every
 * successful path finishes the activity, and a GDServiceException shows a failure toast instead.
 */
package com.solmetro.launcher.controller;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.R;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class GoodAppSection extends LaunchTarget {
	public GoodAppSection(SectionDescriptor section) {
		// Passes the descriptor's icon, title, package name and action to the launch target, in
		// that order.
		super(section.getIcon(), section.getTitle(), section.getPackageName(), section.getAction());
	}

	@Override
	public void launch(Activity context) {
		// A null or finishing activity ends the call here, so nothing is sent and no toast is
		// shown.
		if ((context == null) || (context.isFinishing()))
		{
			Logger.info(AppLauncher.class,
					"Failed to launch section. Launching context is not valid or other section is already initiated");
			return;
		}

		try	{
			// The same map is used on both the in-app and the cross-app path, so both receivers
			// see the same two keys.
			Map msgParams = new HashMap();
			msgParams.put("callerDisplayName", LaunchpadController.getAppLabel());
			msgParams.put("location", String.valueOf(className));
			Logger.info(GoodAppSection.class, "LAUNCHER_LIB", "launchGoodAppSection for " + packageName + " called -> section =" + className);
			// A matching package name means the section belongs to the calling app, so no
			// inter-app message is needed.
			if (context.getPackageName().equals(packageName)){
				Logger.verbose(GoodAppSection.class, "Perform action within calling applicaiton");
				GDServiceListener messageListener = HostingApp.getInstance().getServiceListener();
				if (messageListener != null){
					Logger.verbose(GoodAppSection.class, "Using GDServiceListener directrly.");
					// Calls the listener as if a message had arrived from this same package, with
					// an empty string array and null as the last two arguments.
					messageListener.onReceiveMessage(context.getPackageName(), "com.solmetro.gdservice.launch", "1.0.0.0", "launch", msgParams, new String[0], null);
				} else {
					// doing inter-activity messaging via Intent
					Logger.info(GoodAppSection.class, "Service listener not set. Using Intent to deliver action");
					// Reuses the activity's own launching intent rather than a new one, and adds
					// the section's className under "action" with result code 200 for the caller
					// to read once this activity finishes.
					Intent sectionIntent = context.getIntent();
					sectionIntent.putExtra("action", className);
					context.setResult(200, sectionIntent);
				}
			} else	{
				GDServiceProvider provider = NetworkUtils.getServiceProvider(packageName);
				if (provider == null)	{
					Logger.warn(GoodAppSection.class, "Failed to get service provider for " + packageName);
					// Returning here skips finish(), so the activity stays open when no provider
					// is found for the package.
					return;
                }
				// delivering action to target application via ICC
				Logger.info(GoodAppSection.class, "Using ICC mechanism to deliver action");
				NetworkUtils.sendMessage(packageName, msgParams, provider, HostingApp.getInstance().getClientServiceListener());
			}
			// Only reached when delivery did not throw; after a GDServiceException the activity
			// stays open and the toast below is shown instead.
			context.finish();
		} catch (GDServiceException e)	{
			Logger.error(GoodAppSection.class, "LAUNCHER_LIB", "Failed to launch " + packageName + " with command " + className);
			// The message is the localized failure text followed directly by the target's label
			// and a period.
			Toast.makeText(context, context.getString(R.string.launchpad_failed_to_launch) + label + ".", Toast.LENGTH_SHORT).show();
		}
	}
}
