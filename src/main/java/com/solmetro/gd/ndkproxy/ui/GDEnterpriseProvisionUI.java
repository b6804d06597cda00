/*
 * A lazily created singleton controller for the provisioning progress screen. Through ViewOpener
 * it keeps only the last ComponentState passed to setOpenInstruction, and each call replaces the
 * one before.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the provisioning progress screen: holds the instruction it was opened with. */
public final class GDEnterpriseProvisionUI implements ViewOpener
{
  private static GDEnterpriseProvisionUI instance;
  private ComponentHolder.ComponentState openInstruction;

  /**
   * synchronized so that threads racing on the first call still share one instance.
   */
  public static synchronized GDEnterpriseProvisionUI getInstance()
  {
    if (instance == null) {
      instance = new GDEnterpriseProvisionUI();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
