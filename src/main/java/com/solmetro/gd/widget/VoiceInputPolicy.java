package com.solmetro.gd.widget;

import android.widget.TextView;

/** Whether the container allows dictation into its text fields. */
public final class VoiceInputPolicy
{
  private static final VoiceInputPolicy instance = new VoiceInputPolicy();
  private boolean voiceInputBlocked;

  public static VoiceInputPolicy getInstance()
  {
    return instance;
  }

  public final boolean isVoiceInputBlocked()
  {
    return voiceInputBlocked;
  }

  /** Asks the keyboard to hide its microphone key for this field. */
  public final void applyTo(TextView view)
  {
    view.setPrivateImeOptions("nm");
  }
}
