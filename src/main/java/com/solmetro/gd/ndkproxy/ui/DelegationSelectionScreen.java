package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the activation delegate selection screen: holds the instruction it was opened with. */
public final class DelegationSelectionScreen implements ViewOpener
{
  private static DelegationSelectionScreen instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized DelegationSelectionScreen getInstance()
  {
    if (instance == null) {
      instance = new DelegationSelectionScreen();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
