/*
 * Keeps the singleton list of launchable apps and their sections, and publishes it through two
 * list adapters: a grid of sections and a row of quick actions. loadActions gathers AppInfo
 * entries for the hosting app and for every package the PackageCollector reports. rebuildSections
 * turns them into LaunchTarget objects in a fixed order and pushes the result through the current
 * SectionsUpdater into the adapters' backing lists. Rebuilds are triggered by package install and
 * remove events arriving on the "GD_PACKAGES_UPDATE" EventBus channel and by policy or entitlement
 * changes. The first update is applied on the calling thread; later ones are posted to the main
 * thread.
 */
package com.solmetro.launcher.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.GridSizeCalculator;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.R;
import com.solmetro.launcher.policies.AppStoreEntitlement;
import com.solmetro.launcher.policies.PolicyChangeListener;
import com.solmetro.launcher.policies.PolicyManager;
import com.solmetro.launcher.utils.DeviceUtils;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LaunchpadController implements PolicyChangeListener {
	// Set once, by the first controller constructed, from the package manager's label for this
	// app; GoodAppSection sends it as the caller's display name.
	private static String                                appLabel            = null;

	private static LaunchpadController                   instance            = null;

	// Starts above the highest fixed rank in OrderMap (17), so unranked entries always sort after
	// ranked ones. orderOf does not store the number it hands out, so an unranked entry gets a
	// new, larger number on every call.
	private static int                                  orderCounter        = 1000;
	// Fixed ranks for known (package, type) pairs; see OrderMap.
	private Map                                          orderMap            = new OrderMap(this);
	// Package-private so that PackageEventListener can add and remove entries directly.
	ArrayList                                            actions             = new ArrayList();
	// These lists are the ones the adapters hold; updateLists refills them in place rather than
	// replacing them, so the adapters see the new contents.
	private ArrayList                                    sections            = new ArrayList();

	private final EventBus.EventListener                 packageListener;
	private PolicyManager                                sectionPolicy;
	private AppStoreEntitlement                          entitlementChecker;
	private BaseAdapter                                  sectionAdapter;
	private ArrayList                                    quickActions        = new ArrayList();
	private BaseAdapter                                  quickActionAdapter;
	private UpdateListener                               changeListener;
	// Starts as DefaultUpdater, which replaces itself with a MainThreadUpdater after the first
	// update.
	private SectionsUpdater                              updater             = new DefaultUpdater();
	final Context                                  context;
	private final PackageCollector                       packageFilter;

	// Wires both adapters to the live lists, registers the package broadcast receiver with the
	// same collector, and subscribes the package listener to the "GD_PACKAGES_UPDATE" channel.
	private LaunchpadController(Context context, PackageCollector packageFilter) {
		this.packageListener = new PackageEventListener(this);
		this.context = context;
		this.packageFilter = packageFilter;
		sectionAdapter = new SectionAdapter(sections);
		quickActionAdapter = new QuickActionAdapter(quickActions);
		sectionPolicy = PolicyManager.getInstance();
		entitlementChecker = new AppStoreEntitlement();
		if(appLabel == null) {
			appLabel = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
		}
		PackageReceiver.getInstance().register(context, packageFilter);
		EventBus.register(packageListener, PackageReceiver.PackageEvent.class, "GD_PACKAGES_UPDATE");
	}

	// Treats a missing adapter as empty.
	private static int countOf(BaseAdapter adapter) {
		return adapter != null ? adapter.getCount() : 0;
	}

	// Looks up the rank by package name and type only. For example, ("com.solmetro.gcs", type 1)
	// returns 1. An unranked pair returns the next counter value, such as 1000, then 1001 on the
	// next call.
	private int orderOf(OrderedEntry orderedEntry) {
		Integer cachedValue = (Integer) orderMap.get(orderedEntry);
		if (cachedValue == null) {
			cachedValue = orderCounter++;
		}
		return cachedValue.intValue();
	}

	// Uses double-checked locking on the class to create the instance once from the hosting app's
	// context. Every call, including those after creation, reloads actions and requests
	// entitlement versions. An uninitialized hosting app surfaces as a RuntimeException.
	public static LaunchpadController getInstance() {
		if (instance == null) {
			synchronized (LaunchpadController.class) {
				if (instance == null) {
					try {
						Context context = HostingApp.getInstance().getContext();
						instance = new LaunchpadController(context, new ServiceProviderCollector());
					} catch (HostingApp.UninitializedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		instance.loadActions();
		instance.refreshEntitlements();
		return instance;
	}

	void updateLists(ArrayList sections, ArrayList quickActions) {
		// The change listener fires only when the number of sections changes; both adapters are
		// notified on every call.
		boolean notifyListeners = this.sections.size() != sections.size();
		this.sections.clear();
		this.sections.addAll(sections);
		this.quickActions.clear();
		this.quickActions.addAll(quickActions);
		this.sectionAdapter.notifyDataSetChanged();
		this.quickActionAdapter.notifyDataSetChanged();
		if ((notifyListeners) && (this.changeListener != null))
			this.changeListener.onUpdate();
	}

	// Each descriptor must pass the policy check and then the entitlement check; those that pass
	// are appended in their original order.
	private void addSections(List allSections, ArrayList to) {
		for (SectionDescriptor section : (List<SectionDescriptor>) allSections) {
			if (!sectionPolicy.isPolicyEnabled(section)) {
				Logger.info(PolicyManager.class, "Section " + section + " not permitted due to policies.");
				continue;
			}
			if (entitlementChecker.isAllowed(section)) {
				to.add(new GoodAppSection(section));
			} else {
				Logger.info(PolicyManager.class, "Section " + section + " not permitted. Current user ain't entitled for this feature.");
            }
        }
	}

	// Linear scan by package name; findAction below does the same scan but returns the match.
	private boolean containsPackage(String packageName) {
		for (AppInfo action : (ArrayList<AppInfo>) actions) {
			if (action.getPackageName().equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	private static View bindSectionView(LaunchTarget data, View view, Context context, boolean showLabels) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.launchpad_apps_item, null);
			// A new cell fills the grid column's width (-1 is MATCH_PARENT) and takes the height
			// computed for the grid.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, GridSizeCalculator.getGridCellHeight(context));
			view.setLayoutParams(params);
		}
		ImageView icon = (ImageView) view.findViewById(R.id.image);

		// Copies the icon through its constant state and mutates the copy, so the alpha changes
		// made on press affect only this cell and not other users of the same drawable.
		Drawable iconDrawable = data.getIcon().getConstantState().newDrawable().mutate();
		icon.setImageDrawable(new PressedAlphaDrawable(iconDrawable,
				context.getResources().getInteger(R.integer.nav_bar_icon_disable_alpha),
				context.getResources().getInteger(R.integer.nav_bar_icon_enabled_alpha)));

		GDTextView text = (GDTextView) view.findViewById(R.id.text);
		if (showLabels) {
			text.setText(data.getLabel());
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
		return view;
	}

	AppInfo findAction(String packageName) {
		for (AppInfo action : (ArrayList<AppInfo>) actions) {
			if (action.getPackageName().equals(packageName)) {
				return action;
			}
		}
		return null;
	}

	// Phone layout that shows both the icon and the label.
	private static View bindQuickActionView(LaunchTarget data, View view, Context context) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.launchpad_quick_action_item, null);
		}
		ImageView image = (ImageView) view.findViewById(R.id.quickActionItemImage);
		image.setImageDrawable(data.getIcon());

		GDTextView text = (GDTextView) view.findViewById(R.id.quickActionItemText);
		text.setText(data.getLabel());
		return view;
	}

	// Tablet layout: binds only the icon, leaving the item's text view as inflated.
	private static View bindQuickActionIcon(LaunchTarget data, View view, Context context) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.launchpad_quick_action_item, null);
		}
		ImageView image = (ImageView) view.findViewById(R.id.quickActionItemImage);
		image.setImageDrawable(data.getIcon());
		return view;
	}

	public static String getAppLabel() {
		return appLabel;
	}

	private void refreshEntitlements() {
		this.entitlementChecker.requestEntitlementVersions();
	}

	// Builds a TreeMap keyed by rank, so its values come out in ascending rank order. An app
	// without items yields a type 0 entry, plus a type 2 entry when it has featured items. An app
	// with items yields types 1, 3 and 2 if it is the hosting app or enabled, and otherwise only
	// type 0. Example: an enabled "com.solmetro.gcs" maps to ranks 1, 2 and 12.
	private Map buildOrderedEntries() {
		Map orderedEntries = new TreeMap();

		// entry types: 0 app, 1 items, 2 featured items, 3 hidden items
		int features[] = { 1, 3, 2 };
		for (AppInfo info : (ArrayList<AppInfo>) actions) {
			if (!info.hasItems()) {
				OrderedEntry launcherOrder = new OrderedEntry(info.getPackageName(), 0, info);
				int order = orderOf(launcherOrder);
				Logger.info(LaunchpadController.class, "LAUNCHER_LIB", new StringBuilder().append(info.getPackageName()).append(" ")
						.append(0).append(" order =").append(order).toString());
				orderedEntries.put(order, launcherOrder);
				if ((info.getFeaturedItems() != null) && (info.getFeaturedItems().size() > 0)) {
					OrderedEntry quickOrder = new OrderedEntry(info.getPackageName(), 2, info);
					int quickActionOrder = orderOf(quickOrder);
					Logger.info(LaunchpadController.class, "LAUNCHER_LIB", new StringBuilder().append(info.getPackageName()).append(" ")
							.append(2).append(" order =").append(quickActionOrder).toString());
					orderedEntries.put(quickActionOrder, quickOrder);
				}

			} else {
				boolean showSections = (context.getPackageName().equals(info.getPackageName())) || (info.isEnabled());
				if (showSections) {
					for (int item : features) {
						OrderedEntry featuredOrder = new OrderedEntry(info.getPackageName(), item, info);
						int order = orderOf(featuredOrder);
						Logger.info(LaunchpadController.class, "LAUNCHER_LIB", new StringBuilder().append(info.getPackageName()).append(" ")
								.append(item).append(" order =").append(order).toString());
						orderedEntries.put(order, featuredOrder);
					}
				} else {
					OrderedEntry launcherOrder = new OrderedEntry(info.getPackageName(), 0, info);
					orderedEntries.put(orderOf(launcherOrder), launcherOrder);
				}
			}
		}
		return orderedEntries;
	}

	// Walks the entries in rank order. Types 0, 1 and 3 go into the section grid, as a whole-app
	// launcher or as individual sections. Type 2 goes into the quick actions. The counter i is
	// only the logged position.
	final void rebuildSections() {
		Map orderedEntries = buildOrderedEntries();
		ArrayList sections = new ArrayList();
		ArrayList quickActions = new ArrayList();
		Logger.info(LaunchpadController.class, "LAUNCHER_LIB", "prepare launcher action data ****************");
		int i = 1;
		for (OrderedEntry node : (Collection<OrderedEntry>) orderedEntries.values()) {

			AppInfo entry = node.getEntry();
			String pkgName = entry.getPackageName();
			int type = node.getType();
			Logger.info(LaunchpadController.class, "LAUNCHER_LIB", new StringBuilder().append(pkgName).append(" ").append(type).append(" order =")
					.append(i).toString());
			i++;
			switch (node.getType()) {
			case 0:
				sections.add(new AppLauncher(entry));
				break;
			case 1:
				addSections(entry.getItems(), sections);
				break;
			case 2:
				addSections(entry.getFeaturedItems(), quickActions);
				break;
			case 3:
				addSections(entry.getHiddenItems(), sections);
			}
		}
		pruneAppStore(sections);
		this.updater.update(sections, quickActions);
	}

	public void setChangeListener(UpdateListener changeListener) {
		this.changeListener = changeListener;
	}

	// Looks for "appstore" sections. When the agent package provides one and the enterprise or
	// gdgma package also provides one, the latter is dropped. If both of those two appear, only
	// the last one seen is removed.
	void pruneAppStore(ArrayList sections) {
		LaunchTarget gdAgentAppStore = null;
		LaunchTarget goodEnterpriseAppStore = null;
		boolean isGDGoodAccessSection = false;
		for (LaunchTarget section : (ArrayList<LaunchTarget>) sections) {
			if (section.getClassName().equals("appstore")) {
				if (section.getPackageName().equals("com.solmetro.android.gdagent")) {
					gdAgentAppStore = section;
				} else if ((section.getPackageName().equals("com.solmetro.goodaccess.enterprise"))
						|| (section.getPackageName().equals("com.solmetro.gdgma"))) {
					goodEnterpriseAppStore = section;
					isGDGoodAccessSection = true;
				}
			}
		}

		if ((isGDGoodAccessSection) && (gdAgentAppStore != null)) {
			sections.remove(goodEnterpriseAppStore);
			Logger.info(LaunchpadController.class, "LAUNCHER_LIB",
					"Remove good access Appstore section from the updated section list!");
		}
	}

	@Override
	public void onPoliciesChanged()	{
		rebuildSections();
	}

	// The argument is not checked; any registered listener is cleared.
	public void clearChangeListener(UpdateListener changeListener) {
		this.changeListener = null;
	}

	// Only adds AppInfo for packages not yet in the list; packages that disappear are removed by
	// PackageEventListener instead. A null result from the loader is skipped. The rebuild and the
	// policy-listener registration happen only when at least one new entry was added.
	public void loadActions() {
		Set packages = new HashSet();
		packages.add(this.context.getPackageName());
		this.packageFilter.collectPackages(packages);
		boolean shouldNotify = false;
		AppInfoLoader loader = new AppInfoLoader(this.context);
		for (String pkg : (Set<String>) packages) {
			if (!containsPackage(pkg)) {
				AppInfo configAction = loader.loadAppInfo(pkg);
				if (configAction != null) {
					actions.add(configAction);
					shouldNotify = true;
				}
			}
		}
		if (shouldNotify){
			rebuildSections();
			this.sectionPolicy.setListener(this);
		}
		this.entitlementChecker.setListener(this);
	}

	public BaseAdapter getSectionAdapter() {
		return sectionAdapter;
	}

	public BaseAdapter getQuickActionAdapter() {
		return quickActionAdapter;
	}

	public int getQuickActionCount() {
		return countOf(quickActionAdapter);
	}

	// Uses the same drawable for the pressed and default states and swaps only its alpha. The
	// pressed state gets the first alpha value and every other state gets the second.
	private static class PressedAlphaDrawable extends StateListDrawable {

		private int pressedAlpha;
		private int normalAlpha;

		public PressedAlphaDrawable(Drawable imageHolder, int pressedAlpha, int normalAlpha) {
			super();
			this.pressedAlpha = pressedAlpha;
			this.normalAlpha = normalAlpha;
			addState(new int[]{android.R.attr.state_pressed}, imageHolder);
			// The empty state set matches any state, so it has to come after the pressed state for
			// the pressed entry to be chosen first.
			addState(new int[]{}, imageHolder);
		}

		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		protected boolean onStateChange(int[] states) {
			boolean isPressedState = false;
			for (int state : states){
				if (state == android.R.attr.state_pressed){
					isPressedState = true;
					break;
				}
			}
			if (isPressedState){
				super.setAlpha(pressedAlpha);
			} else {
				super.setAlpha(normalAlpha);
			}
			return super.onStateChange(states);
		}

	}

	// Identity is the package name and type only; the AppInfo is carried along but left out of
	// equals and hashCode. That lets the two-argument keys in OrderMap match the three-argument
	// entries built during a rebuild.
	class OrderedEntry {
		private int type;
		private AppInfo entry;
		private String name;

		public OrderedEntry(String name, int type) {
			this.name = name;
			this.type = type;
		}

		public OrderedEntry(String name, int type, AppInfo info) {
			this.name = name;
			this.type = type;
			this.entry = info;
		}

		public int getType() {
			return this.type;
		}

		public AppInfo getEntry() {
			return this.entry;
		}

		@Override
		public boolean equals(Object o) {
			boolean isEqual = true;
			if (this == o) {
				isEqual = true; } else if ((o == null) || (getClass() != o.getClass())) {
				isEqual = false; } else {
					OrderedEntry that = (OrderedEntry) o;
					if (this.type != that.type) {
						isEqual = false;
					}
					else {
						if (this.name != null ? !this.name.equals(that.name) : that.name != null)
							isEqual = false;
					}
				}
			return isEqual;
		}

		@Override
		public int hashCode() {
			int result = this.name != null ? this.name.hashCode() : 0;
			result = 31 * result + this.type;
			return result;
		}
	}

	// Tablets get the icon-only cell and other devices the cell with a label; the label is set as
	// content description in both cases.
	private class QuickActionAdapter extends LaunchpadController.BaseSectionAdapter {
		public QuickActionAdapter(List items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LaunchTarget item = (LaunchTarget) getItem(position);

			View v;
			if (DeviceUtils.isTablet(context)) {
				v = LaunchpadController.bindQuickActionIcon(item, convertView, context);
			} else {
				v = LaunchpadController.bindQuickActionView(item, convertView, context);
			}
			v.setContentDescription(item.getLabel());
			return v;
		}
	}

	// Section cells always show their labels.
	private class SectionAdapter extends LaunchpadController.BaseSectionAdapter {
		public SectionAdapter(List items) {
			super(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LaunchTarget item = (LaunchTarget) getItem(position);
			return LaunchpadController.bindSectionView(item, convertView, context, true);
		}
	}

	// Reads the shared list on every call, so counts and items reflect the latest updateLists.
	// Item ids come from each item's hashCode.
	private abstract class BaseSectionAdapter extends BaseAdapter {
		private List items;

		public BaseSectionAdapter(List items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}
	}

	// Applies the first update directly on the calling thread, for instance during the first
	// getInstance.
	private class DefaultUpdater implements SectionsUpdater {
		private DefaultUpdater() {
		}

		@Override
		public void update(ArrayList sections, ArrayList quickActions) {
			LaunchpadController.this.updateLists(sections, quickActions);
			// later updates are posted to the main thread
			LaunchpadController.this.updater = new MainThreadUpdater();
		}
	}

	private interface SectionsUpdater {
		public void update(ArrayList sections, ArrayList quickActions);
	}

	// Keeps only the most recent lists. Removing the queued runnable before posting it again means
	// several updates made before the main thread runs collapse into one updateLists call with the
	// newest lists.
	class MainThreadUpdater implements SectionsUpdater 	{
		final LaunchpadController controller = LaunchpadController.this;
		ArrayList pendingSections = null;
		ArrayList pendingQuickActions = null;
		private final Handler handler = new Handler(Looper.getMainLooper());

		private Runnable postRunnable = new UpdateRunnable(this);

		private MainThreadUpdater() {
		}

		@Override
		public void update(ArrayList sections, ArrayList quickActions){
			this.pendingSections = sections;
			this.pendingQuickActions = quickActions;
			this.handler.removeCallbacks(this.postRunnable);
			this.handler.post(this.postRunnable);
		}
	}

}
