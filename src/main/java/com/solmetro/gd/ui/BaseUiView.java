package com.solmetro.gd.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A GD screen: a view filled from its layout, refreshed by updateView(). */
public class BaseUiView extends FrameLayout
{
  protected final UiManager uiManager;

  public BaseUiView(Context context, UiManager uiManager)
  {
    super(context);
    this.uiManager = uiManager;
  }

  protected final void inflateLayout(int layoutId, ViewGroup root)
  {
    LayoutInflater.from(getContext()).inflate(layoutId, root, true);
  }

  protected void updateView()
  {
    requestLayout();
  }
}
