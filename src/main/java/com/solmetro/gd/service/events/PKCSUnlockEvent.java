/*
 * An immutable event carrying the user's answer from the PKCS12 password screen: which button was
 * pressed, the password result code, the definition it concerns and the entered password.
 */
package com.solmetro.gd.service.events;

import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword;

/** The user's answer on the PKCS12 password screen. */
public final class PKCSUnlockEvent
{
  public static enum MsgType
  {
    PKCSPasswordMsgTypeOK, PKCSPasswordMsgTypeCancel, PKCSPasswordMsgTypeLater;

    /**
     * The code is the ordinal, so OK is 0, Cancel 1 and Later 2; reordering the constants changes
     * the codes.
     */
    public final int getCode()
    {
      return ordinal();
    }
  }

  public final MsgType messageType;
  public final GDPKCSPassword.PasswordResultCode passwordResultCode;
  public final String definitionId;
  public final String password;

  public PKCSUnlockEvent(MsgType messageType, GDPKCSPassword.PasswordResultCode passwordResultCode, String definitionId, String password)
  {
    this.messageType = messageType;
    this.passwordResultCode = passwordResultCode;
    this.definitionId = definitionId;
    this.password = password;
  }
}
