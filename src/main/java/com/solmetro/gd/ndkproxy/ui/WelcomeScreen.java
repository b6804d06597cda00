/*
 * A lazily created singleton controller for the welcome screen. It keeps only the last
 * ComponentState passed to setOpenInstruction.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

/** Controller of the welcome screen: holds the instruction it was opened with. */
public final class WelcomeScreen implements ViewOpener
{
  private static WelcomeScreen instance;
  /**
   * Null until the first setOpenInstruction call; each later call overwrites it.
   */
  private ComponentHolder.ComponentState openInstruction;

  public static synchronized WelcomeScreen getInstance()
  {
    if (instance == null) {
      instance = new WelcomeScreen();
    }
    return instance;
  }

  @Override
  public final void setOpenInstruction(ComponentHolder.ComponentState instruction)
  {
    openInstruction = instruction;
  }
}
