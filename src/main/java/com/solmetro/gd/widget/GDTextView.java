package com.solmetro.gd.widget;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solmetro.gd.ndkproxy.clipboard.ClipboardGuard;
import com.solmetro.gd.ndkproxy.clipboard.ClipboardGuardRegistry;
import com.solmetro.gd.ndkproxy.clipboard.GDClipData;

/** The container's text view. */
public class GDTextView extends TextView
{
  public GDTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  public boolean onTextContextMenuItem(int id)
  {
    return onClipboardItem(this, id) || super.onTextContextMenuItem(id);
  }

  /**
   * Cut, copy and paste of the container's text widgets go through the clipboard guard: the selected text is written
   * with writeClip, and paste inserts what readClip gives back. False for the other items.
   */
  static boolean onClipboardItem(TextView view, int id)
  {
    ClipboardGuard guard = ClipboardGuardRegistry.getInstance().getFilter();
    int start = Math.max(0, Math.min(view.getSelectionStart(), view.getSelectionEnd()));
    int end = Math.max(0, Math.max(view.getSelectionStart(), view.getSelectionEnd()));
    Editable editable = view.getEditableText();
    if (id == android.R.id.copy || (id == android.R.id.cut && editable != null))
    {
      guard.writeClip(ClipData.newPlainText(null, view.getText().subSequence(start, end)));
      if (id == android.R.id.cut) {
        editable.delete(start, end);
      }
      return true;
    }
    if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && editable != null)
    {
      String text = GDClipData.getText(guard.readClip());
      if (text != null) {
        editable.replace(start, end, text);
      }
      return true;
    }
    return false;
  }
}
