/*
 * An EditText whose text context menu first goes through GDTextView.onClipboardItem, so cut, copy
 * and paste use the container's clipboard guard.
 */
package com.solmetro.gd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The container's text field. */
public class GDEditText extends EditText
{
  public GDEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean onTextContextMenuItem(int id)
  {
    // The platform handling runs only for items the helper returns false for.
    return GDTextView.onClipboardItem(this, id) || super.onTextContextMenuItem(id);
  }
}
