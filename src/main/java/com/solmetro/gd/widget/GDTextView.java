package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The container's text view. */
public class GDTextView extends TextView
{
  public GDTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
