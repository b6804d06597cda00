package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the split billing tutorial screen: holds the instruction it was opened with. */
public final class SplitBillingTutorialScreen implements ViewOpener
{
  private static SplitBillingTutorialScreen instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized SplitBillingTutorialScreen getInstance()
  {
    if (instance == null) {
      instance = new SplitBillingTutorialScreen();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
