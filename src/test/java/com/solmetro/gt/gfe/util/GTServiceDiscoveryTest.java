/*
 * Tests the registry of services that GD apps publish. setUp gives this app an activity filtering
 * the ICC command action. Each test then registers this app's entry with one or two services and
 * reads it back through the discovery queries. The registry is a file under the app's files
 * directory; the last test renames it to its .bak name to check that the backup is read back.
 */
package com.solmetro.gt.gfe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GTServiceDiscoveryTest {
    private Context context;

    @Before
    public void makeThisAppAGdApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The receiving activity is registered with the ICC command filter, so the package manager
        // reports this app as handling ICC intents.
        ComponentName icc = new ComponentName(context, "com.solmetro.salesforce1.IccReceivingActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(icc);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(icc,
                new IntentFilter("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
    }

    @Test
    public void registeredServiceIsFoundAndAnUnknownOneIsNot() throws Exception {
        ServicesRegistryEntry entry = new ServicesRegistryEntry("Salesforce1", "1.8.0", context.getPackageName());
        entry.addServiceItem(new ServiceItem("com.good.gdservice.transfer-file", "1.0.0.0"));
        GTServiceDiscovery.registerServices(context, entry);

        List<SupportingApp> apps = GTServiceDiscovery.getAppsSupportingService(context,
                new ServiceItem("com.good.gdservice.transfer-file", "1.0.0.0"));
        // Exactly one app supports the service, this one, and its address is its own package name.
        assertEquals(1, apps.size());
        assertEquals(context.getPackageName(), apps.get(0).application.packageName);
        assertEquals(context.getPackageName(), apps.get(0).appAddress);

        assertTrue(GTServiceDiscovery.getAppsSupportingService(context,
                new ServiceItem("com.example.unknown", "1.0.0.0")).isEmpty());
    }

    @Test
    public void updatedAndUnregisteredServicesAreReadBackFromTheRegistry() throws Exception {
        ServicesRegistryEntry entry = new ServicesRegistryEntry("Salesforce1", "1.8.0", context.getPackageName());
        entry.addServiceItem(new ServiceItem("com.good.gdservice.transfer-file", "1.0.0.0"));
        entry.addServiceItem(new ServiceItem("com.good.gdservice.open-url.http", "1.0.0.0"));
        GTServiceDiscovery.registerServices(context, entry);

        assertTrue(GTServiceDiscovery.updateService(context, new ServiceItem("com.good.gdservice.transfer-file", "2.0.0.0")));
        assertTrue(GTServiceDiscovery.unregisterService(context, new ServiceItem("com.good.gdservice.open-url.http", "1.0.0.0")));
        assertTrue(GTServiceDiscovery.updateAppName(context, "Salesforce"));

        List<ServiceItem> services = GTServiceDiscovery.getServicesSupportedByApp(context, context.getPackageName());
        // Of the two registered services, only the updated one is left after the unregister.
        assertEquals(1, services.size());
        assertEquals("2.0.0.0", services.get(0).getServiceVersion());
        assertEquals("Salesforce", GTServiceDiscovery.getServicesRegistry(context).get(0).getAppName());
    }

    @Test
    public void registryLeftOnlyAsItsBackupByAnInterruptedWriteIsRestored() throws Exception {
        ServicesRegistryEntry entry = new ServicesRegistryEntry("Salesforce1", "1.8.0", context.getPackageName());
        entry.addServiceItem(new ServiceItem("com.good.gdservice.transfer-file", "1.0.0.0"));
        GTServiceDiscovery.registerServices(context, entry);
        File registry = new File(context.getFilesDir(), ".Dcontainer/ServicesRegistry");
        // Leaves only ServicesRegistry.bak on disk, as a write interrupted after the backup was
        // made would.
        assertTrue(registry.renameTo(new File(registry.getPath() + ".bak")));

        // The update succeeds and the entry reads back with the new name, so the registry was
        // taken from its backup.
        assertTrue(GTServiceDiscovery.updateAppName(context, "Salesforce"));
        assertEquals("Salesforce", GTServiceDiscovery.getServicesRegistry(context).get(0).getAppName());
    }
}
