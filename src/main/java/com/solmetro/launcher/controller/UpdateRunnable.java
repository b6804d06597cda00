/*
 * Runnable that MainThreadUpdater posts to the main thread. It reads the owner's pending lists
 * only when it runs, so the latest lists stored before it runs are the ones applied.
 */
package com.solmetro.launcher.controller;

class UpdateRunnable implements Runnable {
  final LaunchpadController.MainThreadUpdater owner;

  UpdateRunnable(LaunchpadController.MainThreadUpdater owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.controller.updateLists(this.owner.pendingSections, this.owner.pendingQuickActions);
  }
}
