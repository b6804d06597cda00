package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the remote lock screen: holds the instruction it was opened with. */
public final class GDRemoteLock implements ViewOpener
{
  private static GDRemoteLock instance;
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized GDRemoteLock getInstance()
  {
    if (instance == null) {
      instance = new GDRemoteLock();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
