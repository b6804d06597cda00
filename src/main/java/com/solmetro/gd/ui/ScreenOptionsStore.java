/*
 * Provides one lazily created ScreenOptionsStore shared by all callers; applyOptions is made final
 * here but only passes the state on to ListenerBase.
 */
package com.solmetro.gd.ui;

import com.solmetro.gd.utils.ComponentHolder;

public final class ScreenOptionsStore extends ListenerBase {

  /**
   * volatile so that a thread reading it outside the lock sees a fully constructed instance.
   */
  private static volatile ScreenOptionsStore instance;

  private ScreenOptionsStore() {
  }

  public static ScreenOptionsStore getInstance() {
    // The second null check inside the lock stops two racing threads from each creating an
    // instance.
    if (instance == null) {
      synchronized (UiLock.class) {
        if (instance == null) {
          instance = new ScreenOptionsStore();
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
