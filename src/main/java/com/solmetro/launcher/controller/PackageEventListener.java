/*
 * Applies a package install or removal from the EventBus to the controller's action list, then
 * rebuilds the sections. An install loads AppInfo only when the package is not already listed, and
 * a removal deletes the listed entry if there is one.
 */
package com.solmetro.launcher.controller;

import com.solmetro.launcher.utils.EventBus;

class PackageEventListener implements EventBus.EventListener {
  final LaunchpadController controller;

  PackageEventListener(LaunchpadController controller) {
    this.controller = controller;
  }

  public void onPackageEvent(PackageReceiver.PackageEvent packageEvent) {
    PackageReceiver.PackageAction packageAction = packageEvent.getAction();
    String packageName = packageEvent.getPackageName();
    AppInfo actionInList = this.controller.findAction(packageName);
    if (packageAction == PackageReceiver.PackageAction.GD_PACKAGE_INSTALLED) {
      if (actionInList == null) {
        AppInfoLoader loader = new AppInfoLoader(this.controller.context);
        AppInfo info = loader.loadAppInfo(packageEvent.getPackageName());
        if (info != null) {
          this.controller.actions.add(info);
        }
      }
    } else {
      if (packageAction != PackageReceiver.PackageAction.GD_PACKAGE_REMOVED) {
        // Any other action returns before the rebuild.
        return;
      }
      if (actionInList != null) {
        this.controller.actions.remove(actionInList);
      }
    }
    // Runs even when the list did not change, for example for an already listed package or an
    // install whose AppInfo failed to load.
    this.controller.rebuildSections();
  }

  @Override
  public void onEvent(Object event) {
    // The cast holds because the listener is registered only for PackageEvent.
    this.onPackageEvent((PackageReceiver.PackageEvent)event);
  }
}
