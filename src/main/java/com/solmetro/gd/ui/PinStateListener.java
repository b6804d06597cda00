package com.solmetro.gd.ui;

/** Told when the access key boxes are being edited and when their text changed. */
public interface PinStateListener
{
  void notifyChanged();

  void notifyEditing();
}
