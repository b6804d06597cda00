package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the block screen (blocked, wiped, locked by another app, please wait, access key): holds the instruction it was opened with. */
public final class GDBlock implements ViewOpener
{
  private static GDBlock instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized GDBlock getInstance()
  {
    if (instance == null) {
      instance = new GDBlock();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
