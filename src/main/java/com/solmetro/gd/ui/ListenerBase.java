/*
 * A base for the singleton stores. Every apply hook does nothing except applyOptions, which keeps
 * the component state's handler.
 */
package com.solmetro.gd.ui;

import com.solmetro.gd.utils.ComponentHolder;

public class ListenerBase
{
  private ComponentHolder.Handler handler;
  
  void applyFlags(ComponentHolder.Flags flags) {}
  
  void applyOptions(ComponentHolder.ComponentState componentState)
  {
    handler = componentState.handler;
  }
  
  void applyState(ComponentHolder.State state) {}
  
  void applyTheme(ComponentHolder.Theme theme) {}
}
