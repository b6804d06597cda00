package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the learn more screen: holds the instruction it was opened with. */
public final class LearnMoreScreen implements ViewOpener
{
  private static LearnMoreScreen instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized LearnMoreScreen getInstance()
  {
    if (instance == null) {
      instance = new LearnMoreScreen();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
