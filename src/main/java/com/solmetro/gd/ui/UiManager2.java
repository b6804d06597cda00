package com.solmetro.gd.ui;

import com.solmetro.gd.utils.ComponentHolder;

public final class UiManager2 extends ListenerBase {

  private static volatile UiManager2 instance;

  private UiManager2() {
  }

  public static UiManager2 getInstance() {
    if (instance == null) {
      synchronized (UiLock.class) {
        if (instance == null) {
          instance = new UiManager2();
        }
      }
    }
    return instance;
  }

  @Override
  final void applyOptions(final ComponentHolder.ComponentState state) {
    super.applyOptions(state);
  }
}
