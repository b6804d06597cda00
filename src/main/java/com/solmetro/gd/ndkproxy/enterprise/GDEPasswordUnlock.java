/*
 * A lazily created singleton that stores the ComponentState handed to it through ViewOpener; each
 * new instruction replaces the previous one.
 */
package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the unlock screens: holds the instruction it was opened with. */
public final class GDEPasswordUnlock implements ViewOpener
{
  private static GDEPasswordUnlock instance;
  private ComponentHolder.ComponentState openInstruction;

  /**
   * Synchronized, so threads asking at the same moment share one instance.
   */
  public static synchronized GDEPasswordUnlock getInstance()
  {
    if (instance == null) {
      instance = new GDEPasswordUnlock();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
