/*
 * An eagerly created singleton that opens and closes the split billing tutorial. It does so by
 * handing UIStateManager a ComponentState to show, or a CloseRequest naming the same screen type.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.utils.ComponentHolder;

/** Opens and closes the GD library's own screens through the UI state. */
public final class GDLibraryUI
{
  /**
   * Priority sent with the tutorial's ComponentState; it differs from 12, the level
   * ComponentHolder's comment gives for views that are never removed.
   */
  private static final int TUTORIAL_PRIORITY = 10;
  private static final GDLibraryUI instance = new GDLibraryUI();

  public static GDLibraryUI getInstance()
  {
    return instance;
  }

  public final void openSplitBillingTutorialScreen()
  {
    UIStateManager.getInstance().showView(new ComponentHolder.ComponentState(
        ComponentHolder.ScreenType.UI_SCREEN_SPLIT_BILLING_TUTORIAL, TUTORIAL_PRIORITY));
  }

  public final void closeSplitBillingTutorialScreen()
  {
    // The close request names only the screen type, not the ComponentState object passed to
    // showView.
    UIStateManager.getInstance().closeView(new ComponentHolder.CloseRequest(
        ComponentHolder.ScreenType.UI_SCREEN_SPLIT_BILLING_TUTORIAL));
  }
}
