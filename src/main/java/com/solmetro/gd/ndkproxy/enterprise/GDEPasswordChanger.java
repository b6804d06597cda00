package com.solmetro.gd.ndkproxy.enterprise;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the change and set password screens: holds the instruction it was opened with. */
public final class GDEPasswordChanger implements ViewOpener
{
  private static GDEPasswordChanger instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized GDEPasswordChanger getInstance()
  {
    if (instance == null) {
      instance = new GDEPasswordChanger();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
