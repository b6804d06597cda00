/*
 * Reads the text of a clip's first item, and builds plain-text clips that carry text the clipboard
 * guard has already encrypted.
 */
package com.solmetro.gd.ndkproxy.clipboard;

import android.content.ClipData;

/** Text clips as the clipboard guard stores and reads them. */
public final class GDClipData
{
  public static String getText(ClipData clip)
  {
    // A null clip, a clip with no items, or a first item without text all give null; items after
    // the first are ignored.
    if (clip == null || clip.getItemCount() == 0) {
      return null;
    }
    CharSequence text = clip.getItemAt(0).getText();
    return text == null ? null : text.toString();
  }

  public static ClipData newEncryptedClip(String encryptedText)
  {
    return ClipData.newPlainText("GD encrypted clipboard data", encryptedText);
  }
}
