/*
 * A lazily created singleton that holds the current session id for any caller to read or replace.
 */
package com.solmetro.gd.ui;

public final class ConfigStore
  extends ListenerBase
{
  private static ConfigStore instance = null;
  /**
   * Null until setSessionId is first called.
   */
  private String sessionId = null;
  
  public static synchronized ConfigStore getInstance()
  {
    if (instance == null) {
      instance = new ConfigStore();
    }
    return instance;
  }
  
  public final String getSessionId()
  {
    return sessionId;
  }
  
  public final void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }
}
