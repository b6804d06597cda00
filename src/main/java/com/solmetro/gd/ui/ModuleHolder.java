/*
 * A lazily created, synchronized singleton with only ListenerBase's inherited hooks.
 */
package com.solmetro.gd.ui;

public final class ModuleHolder
  extends ListenerBase
{
  private static ModuleHolder instance = null;
  
  public static synchronized ModuleHolder getInstance()
  {
    if (instance == null) {
      instance = new ModuleHolder();
    }
    return instance;
  }
}
