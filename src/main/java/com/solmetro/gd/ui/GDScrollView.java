/*
 * A ScrollView with no fading edge and no scroll bar whose own touch listener consumes every
 * touch, so the user cannot drag it.
 */
package com.solmetro.gd.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

@SuppressLint({"Instantiatable"})
class GDScrollView
  extends ScrollView
{
  public GDScrollView(Context context)
  {
    super(context);
    init();
  }
  
  public GDScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  private void init()
  {
    setVerticalFadingEdgeEnabled(false);
    setVerticalScrollBarEnabled(false);
    // Consume all touches so the user cannot scroll the view.
    setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public final boolean onTouch(View view, MotionEvent event)
      {
        return true;
      }
    });
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // A down event is never intercepted, so it reaches child views; all other actions follow
    // ScrollView's default.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN: 
      return false;
    default: 
      return super.onInterceptTouchEvent(event);
    }
  }
}
