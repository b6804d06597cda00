/*
 * A lazily created, synchronized singleton that ignores flags and stores the options' handler
 * through the base applyOptions.
 */
package com.solmetro.gd.ui;

import com.solmetro.gd.utils.ComponentHolder;

public final class PolicyStore
  extends ListenerBase
{
  private static PolicyStore instance = null;
  
  public static synchronized PolicyStore getInstance()
  {
    if (instance == null) {
      instance = new PolicyStore();
    }
    return instance;
  }
  
  /**
   * Made final and empty, so flags have no effect here.
   */
  @Override
  final void applyFlags(ComponentHolder.Flags flags) {}
  
  @Override
  final void applyOptions(ComponentHolder.ComponentState componentState)
  {
    super.applyOptions(componentState);
  }
}
