/*
 * Builds Messages from the global Message pool with no target handler, optionally carrying a
 * payload in obj.
 */
package com.solmetro.gd.utils;

import android.os.Message;

public final class MessageUtils
{
  public static Message create(int what)
  {
    return Message.obtain(null, what);
  }

  public static Message createWithPayload(int what, Object payload)
  {
    return Message.obtain(null, what, payload);
  }
}
