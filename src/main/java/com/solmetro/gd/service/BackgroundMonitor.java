package com.solmetro.gd.service;

import com.solmetro.gd.ui.UiManager;

/** Tells whether the application is in the background: none of its activities is in front. */
public final class BackgroundMonitor
{
  private static final BackgroundMonitor instance = new BackgroundMonitor();

  public static BackgroundMonitor getInstance()
  {
    return instance;
  }

  public final boolean isInBackground()
  {
    return UiManager.getInstance().getTopActivity() == null;
  }
}
