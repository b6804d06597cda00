/*
 * An edit box for one group of PIN digits, chained with sibling boxes so that typing flows from
 * box to box. attachWatcher installs a PinWatcher that knows the first, current and next box and a
 * listener. On each edit the watcher notifies the listener, strips multi-character inserts unless
 * paste is allowed, moves focus on once five digits are in place, carries a sixth character into
 * the next box, and hides an emptied box while returning focus to the first. An updating flag
 * keeps the watcher's own edits from re-entering it.
 */
package com.solmetro.gd.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.solmetro.gd.widget.GDEditText;

public class GDPinBoxView
  extends GDEditText
{
  /**
   * False by default, so pasted text is removed.
   */
  private boolean pasteAllowed = false;
  private PinCallback watcher;
  
  public GDPinBoxView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  /**
   * Passing the same box as current and next marks it as the last box, so focus never advances
   * past it. Each call adds one more listener.
   */
  public final void attachWatcher(GDPinBoxView first, GDPinBoxView current, GDPinBoxView next, PinStateListener listener)
  {
    PinWatcher pinWatcher = new PinWatcher(first, current, next, listener);
    watcher = pinWatcher;
    addTextChangedListener(pinWatcher);
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    return super.dispatchKeyEvent(event);
  }
  
  public final boolean isPasteAllowed()
  {
    return pasteAllowed;
  }
  
  public final void setPasteAllowed(boolean allowed)
  {
    pasteAllowed = allowed;
  }
  
  private abstract interface PinCallback {}
  
  private final class PinWatcher
    implements TextWatcher, GDPinBoxView.PinCallback
  {
    private final PinStateListener callback;
    private final GDPinBoxView current;
    /**
     * Set while the watcher rewrites text itself, so that onTextChanged ignores the nested
     * callbacks.
     */
    private boolean updating;
    private final GDPinBoxView first;
    private final GDPinBoxView next;
    
    private PinWatcher(GDPinBoxView first, GDPinBoxView current, GDPinBoxView next, PinStateListener callback)
    {
      this.first = first;
      this.current = current;
      this.next = next;
      this.callback = callback;
    }
    
    // Moves focus on to the next box once this one holds five digits with the cursor at the end.
    private void advanceWhenFilled(final int selection)
    {
      if ((next != current) && (current.getText().length() == 5) && (current.getSelectionEnd() == 5))
      {
        next.setVisibility(View.VISIBLE);
        // Posted so the focus change runs after the current text-change callback returns.
        GDPinBoxView.this.post(new Runnable()
        {
          @Override
          public final void run()
          {
            requestFocusAt(next, selection);
          }
        });
      }
    }
    
    private void requestFocusAt(GDPinBoxView view, int selection)
    {
      // A box that is not focusable in touch mode gets focus only briefly through a toggle, and
      // its selection is left unchanged.
      if (!view.isFocusableInTouchMode())
      {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setFocusableInTouchMode(false);
        return;
      }
      view.requestFocus();
      view.setSelection(selection);
    }
    
    @Override
	public final void afterTextChanged(Editable editable) {
        // Fires after every change, including the watcher's own, because the updating flag does
        // not gate it.
        callback.notifyChanged();
    }
    
    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    
    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count)
    {
      if (!updating)
      {
        // More than one inserted character counts as a paste; for example, pasting "12345" gives
        // count 5, and it is removed at once.
        if ((count > 1) && (!GDPinBoxView.this.isPasteAllowed()))
        {
          current.getText().replace(start, start + count, "");
        }
        else
        {
          callback.notifyEditing();
          switch (text.length())
          {
          case 0: 
            // Start 0 with one deleted character means the last character was just erased.
            if ((start == 0) && (before == 1)) {
              returnToFirst();
            }
            break;
          case 5: 
            advanceWhenFilled(0);
            break;
          case 6: 
            handleOverflow(text, start);
            break;
          default: 
            break;
          }
        }
      }
    }
    
    // A sixth character was typed into a full box: a character at the end moves on to the
    // next box, otherwise the typed character overwrites the one after it.
    private void handleOverflow(CharSequence text, int start)
    {
      // With "12345" and '6' typed at the end, start is 5 and cursor is 6, so the box stays
      // "12345" and '6' replaces the first digit of the next box. With '9' typed at index 2, the
      // text "129345" becomes "12945" with the cursor at 3.
      int cursor = start + 1;
      if (cursor == 6)
      {
        char c = text.charAt(5);
        StringBuilder builder = new StringBuilder(text);
        builder.replace(start, start + 2, "");
        setDigits(builder.toString(), builder.length());
        if (current != next)
        {
          if (TextUtils.isEmpty(next.getText())) {
            next.getText().replace(0, 0, "" + c);
          } else {
            next.getText().replace(0, 1, "" + c);
          }
          advanceWhenFilled(1);
        }
      }
      else
      {
        replaceDigit(start, start + 2, "" + text.charAt(start), cursor);
      }
    }
    
    private void replaceDigit(int start, int end, String digit, int selection) {
        updating = true;
        current.getText().replace(start, end, "" + digit);
        updating = false;
        current.setSelection(selection);
        // The cursor reaching 5 means the box is full, so focus moves on.
        if (selection == 5) {
            advanceWhenFilled(0);
        }
    }
    
    private void setDigits(String digits, int selection) {
        updating = true;
        current.setText(digits);
        updating = false;
        current.setSelection(selection);
    }
    
    // The box was emptied: hide it and go back to the first box.
    private void returnToFirst()
    {
      // The first box is never hidden, and focus returns to the end of its text.
      if (current != first)
      {
        current.setVisibility(View.GONE);
        requestFocusAt(first, first.length());
      }
    }
  }
}
