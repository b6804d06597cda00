/*
 * Wraps a Vector as a stack of screen states and sets a dirty flag on every push, pop and
 * removeAt. Only clearDirty resets the flag, which lets UIStateManager.popView act once per batch
 * of changes. peek, pop and matchesTop read the last element without checking, so they need a
 * non-empty stack.
 */
package com.solmetro.gd.service.uistate;

import com.solmetro.gd.utils.ComponentHolder;

import java.util.Vector;

final class ViewStack
{
  /**
   * Index 0 is the bottom; the last element is the top.
   */
  private Vector<ComponentHolder.ComponentState> _stack = new Vector<>();
  private boolean _dirty = false;
  
  public final void push(ComponentHolder.ComponentState curInstruction)
  {
    _stack.addElement(curInstruction);
    _dirty = true;
  }
  
  public final void pop()
  {
    _stack.removeElementAt(_stack.size() - 1);
    _dirty = true;
  }
  
  public final ComponentHolder.ComponentState peek()
  {
    // Vector.lastElement throws NoSuchElementException when the stack is empty.
    return _stack.lastElement();
  }
  
  public final ComponentHolder.ComponentState get(int index)
  {
    return _stack.elementAt(index);
  }
  
  public final void removeAt(int index)
  {
    _stack.removeElementAt(index);
    _dirty = true;
  }
  
  public final boolean isEmpty()
  {
    return _stack.isEmpty();
  }
  
  /**
   * Only screens are compared, so any entry with the same screen matches whatever its other
   * fields. Holders of other types never match.
   */
  public final boolean matchesTop(ComponentHolder instruction)
  {
    if ((instruction instanceof ComponentHolder.CloseRequest))
    {
      int size = _stack.size();
      ComponentHolder.ComponentState stackEntry = _stack.get(size - 1);
      
      return ((ComponentHolder.CloseRequest)instruction).screen == stackEntry.screen;
    }
    if ((instruction instanceof ComponentHolder.ComponentState))
    {
      int size = _stack.size();
      ComponentHolder.ComponentState stackEntry = _stack.get(size - 1);
      
      return ((ComponentHolder.ComponentState)instruction).screen == stackEntry.screen;
    }
    return false;
  }
  
  public final int size()
  {
    return _stack.size();
  }
  
  public final boolean isDirty()
  {
    return _dirty;
  }
  
  public final void clearDirty()
  {
    _dirty = false;
  }
}
