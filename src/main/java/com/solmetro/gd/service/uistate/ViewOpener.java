/*
 * Contract for screen controllers that receive the instruction to open their screen.
 */
package com.solmetro.gd.service.uistate;

import com.solmetro.gd.utils.ComponentHolder;

public abstract interface ViewOpener
{
  public abstract void setOpenInstruction(ComponentHolder.ComponentState instruction);
}
