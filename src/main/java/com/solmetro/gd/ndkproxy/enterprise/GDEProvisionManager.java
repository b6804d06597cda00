/*
 * A lazily created singleton that keeps the last ComponentState given through ViewOpener, so the
 * provisioning screens can read how they were opened.
 */
package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the provisioning screens: holds the instruction it was opened with. */
public final class GDEProvisionManager implements ViewOpener
{
  private static GDEProvisionManager instance;
  private ComponentHolder.ComponentState openInstruction;

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized GDEProvisionManager getInstance()
  {
    if (instance == null) {
      instance = new GDEProvisionManager();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
