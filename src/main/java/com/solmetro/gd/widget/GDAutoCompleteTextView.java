/*
 * An AutoCompleteTextView whose text context menu first goes through GDTextView.onClipboardItem.
 * Any item that helper declines falls through to the platform's handling.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/** The container's auto-complete text field. */
public class GDAutoCompleteTextView extends AutoCompleteTextView
{
  public GDAutoCompleteTextView(Context context)
  {
    super(context);
  }

  public GDAutoCompleteTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean onTextContextMenuItem(int id)
  {
    // Short-circuits: super runs only when the helper returns false.
    return GDTextView.onClipboardItem(this, id) || super.onTextContextMenuItem(id);
  }
}
