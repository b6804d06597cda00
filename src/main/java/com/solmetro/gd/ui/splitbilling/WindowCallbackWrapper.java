/*
 * Forwards every Window.Callback event unchanged to the callback it wraps, except focus changes. A
 * loss of focus is hidden from the wrapped callback and is reported to the abstract
 * onWindowFocusLost instead. DialogHolder installs a subclass on its dialog's window once the
 * dialog is shown and uses that hook to re-add the decor view. A subclass only has to implement
 * onWindowFocusLost.
 */
package com.solmetro.gd.ui.splitbilling;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

abstract class WindowCallbackWrapper implements Window.Callback {
  /**
   * Must be non-null, because every forwarding method calls it without a check.
   */
  private final Window.Callback wrappedCallback;

  WindowCallbackWrapper(final Window.Callback wrappedCallback) {
    this.wrappedCallback = wrappedCallback;
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    // Input events are forwarded unchanged, so key and touch handling in the dialog, including its
    // buttons, keeps working under the wrapper.
    return wrappedCallback.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
    return wrappedCallback.dispatchKeyShortcutEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(final MotionEvent event) {
    return wrappedCallback.dispatchTouchEvent(event);
  }

  @Override
  public boolean dispatchTrackballEvent(final MotionEvent event) {
    return wrappedCallback.dispatchTrackballEvent(event);
  }

  @Override
  public boolean dispatchGenericMotionEvent(final MotionEvent event) {
    return wrappedCallback.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
    return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
  }

  @Override
  public View onCreatePanelView(final int featureId) {
    return wrappedCallback.onCreatePanelView(featureId);
  }

  @Override
  public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
    return wrappedCallback.onCreatePanelMenu(featureId, menu);
  }

  @Override
  public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
    return wrappedCallback.onPreparePanel(featureId, view, menu);
  }

  @Override
  public boolean onMenuOpened(final int featureId, final Menu menu) {
    return wrappedCallback.onMenuOpened(featureId, menu);
  }

  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    return wrappedCallback.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
    wrappedCallback.onWindowAttributesChanged(attrs);
  }

  @Override
  public void onContentChanged() {
    wrappedCallback.onContentChanged();
  }

  // The wrapped callback is always told the window has focus.
  @Override
  public void onWindowFocusChanged(final boolean hasFocus) {
    wrappedCallback.onWindowFocusChanged(true);
    // The wrapped callback is updated first and the hook runs second, and the hook runs only on a
    // loss; a gain of focus is simply forwarded.
    if (!hasFocus)
      this.onWindowFocusLost();
  }

  @Override
  public void onAttachedToWindow() {
    wrappedCallback.onAttachedToWindow();
  }

  @Override
  public void onDetachedFromWindow() {
    wrappedCallback.onDetachedFromWindow();
  }

  @Override
  public void onPanelClosed(final int featureId, final Menu menu) {
    wrappedCallback.onPanelClosed(featureId, menu);
  }

  @Override
  public boolean onSearchRequested() {
    return wrappedCallback.onSearchRequested();
  }

  @Override
  public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
    // Both onWindowStartingActionMode overloads are forwarded, so the wrapped callback handles
    // whichever one the platform calls.
    return wrappedCallback.onWindowStartingActionMode(callback);
  }

  @Override
  public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int type) {
    return wrappedCallback.onWindowStartingActionMode(callback, type);
  }

  @Override
  public boolean onSearchRequested(final android.view.SearchEvent searchEvent) {
    // Forwarded like the no-argument onSearchRequested, with the search event passed through.
    return wrappedCallback.onSearchRequested(searchEvent);
  }

  @Override
  public void onActionModeStarted(final ActionMode mode) {
    wrappedCallback.onActionModeStarted(mode);
  }

  @Override
  public void onActionModeFinished(final ActionMode mode) {
    wrappedCallback.onActionModeFinished(mode);
  }

  /**
   * Called after each loss of focus, once the wrapped callback has been given its focus update;
   * DialogHolder's implementation re-adds the dialog's decor view.
   */
  public abstract void onWindowFocusLost();
}
