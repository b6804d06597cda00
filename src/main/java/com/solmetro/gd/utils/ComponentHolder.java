/*
 * Defines the instructions passed between the GD runtime and its UI. Each subclass fixes
 * messageType in its constructor to one of the MSG_ constants: ComponentState and
 * DisclaimerInstruction open a screen, CloseRequest closes one, ConditionalRequest and
 * TopViewRequest both use MSG_REQUEST_VIEW, SystemViewRequest names no screen, and PKCSUpdate
 * carries data for the PKCS12 password screen. Screens are named by ScreenType. Only
 * ComponentState's handler and PKCSUpdate's non-final fields can change after construction.
 */
package com.solmetro.gd.utils;

import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword;

/**
 * An instruction passed between the GD runtime and its UI: which screen to open, close or
 * update. Each kind travels as the payload of a Message whose what is its messageType.
 */
public abstract class ComponentHolder
{
  /**
   * Each constant is a Message what code; the five are consecutive, 1052 to 1056, next to the 1051
   * that ServiceStateManager handles.
   */
  public static final int MSG_OPEN_VIEW = 1052;
  public static final int MSG_CLOSE_VIEW = 1053;
  public static final int MSG_REQUEST_VIEW = 1054;
  public static final int MSG_SYSTEM_VIEW = 1055;
  public static final int MSG_UI_UPDATE = 1056;

  /**
   * Set only through the constructor, so a holder's kind never changes, and a receiver can read it
   * like Message.what.
   */
  public final int messageType;

  protected ComponentHolder(int messageType)
  {
    this.messageType = messageType;
  }

  public static enum ScreenType
  {
    UI_SCREEN_WELCOME, UI_SCREEN_PROVISION, UI_SCREEN_PROVISION_REMOTE_LOCK, UI_SCREEN_PROVISION_PROGRESS,
    UI_SCREEN_DISCLAIMER, UI_SCREEN_CHANGE_PASSWORD, UI_SCREEN_SET_PASSWORD, UI_SCREEN_ACTIVATION_UNLOCK,
    UI_SCREEN_UNLOCK, UI_SCREEN_UNLOCK_WITH_PIN, UI_SCREEN_UNLOCK_AFTER_TIMEOUT, UI_SCREEN_SMIME_PKCS12_PASSWORD,
    UI_SCREEN_BLOCK, UI_SCREEN_BLOCK_REMOTE_LOCKED, UI_SCREEN_DEVICE_WIPE, UI_SCREEN_INTERAPP_LOCK,
    UI_SCREEN_PLEASEWAIT, UI_SCREEN_GET_ACCESS_KEY, UI_SCREEN_REMOTE_LOCK, UI_SCREEN_ACTIVATION_DELEGATION_SELECTION,
    UI_SCREEN_LEARN_MORE, UI_SCREEN_SPLIT_BILLING_TUTORIAL
  }

  public static enum UIUpdateType
  {
    UI_PKCS_UPDATE
  }

  /** The UI component the runtime hands a screen to. */
  public static class Handler {}

  /**
   * Flags, State and Theme are empty types with no fields or methods.
   */
  public static class Flags {}

  public static class State {}

  public static class Theme {}

  /** A screen to open, with its priority (12: never removed nor blocking others). */
  public static class ComponentState extends ComponentHolder
  {
    public final ScreenType screen;
    public final int priority;
    /**
     * Not final and not set by the constructor: it stays null until the receiver assigns a
     * Handler.
     */
    public Handler handler;

    public ComponentState(ScreenType screen, int priority)
    {
      super(MSG_OPEN_VIEW);
      this.screen = screen;
      // No range check, so any int is accepted as a priority.
      this.priority = priority;
    }
  }

  public static final class DisclaimerInstruction extends ComponentState
  {
    public final long disclaimerId;

    /**
     * The screen is fixed to UI_SCREEN_DISCLAIMER and messageType stays MSG_OPEN_VIEW; only the
     * priority and the disclaimer id vary.
     */
    public DisclaimerInstruction(int priority, long disclaimerId)
    {
      super(ScreenType.UI_SCREEN_DISCLAIMER, priority);
      this.disclaimerId = disclaimerId;
    }
  }

  public static final class CloseRequest extends ComponentHolder
  {
    public final ScreenType screen;

    public CloseRequest(ScreenType screen)
    {
      super(MSG_CLOSE_VIEW);
      this.screen = screen;
    }
  }

  public static class ConditionalRequest extends ComponentHolder
  {
    public final ScreenType screen;
    public final boolean forced;

    public ConditionalRequest(ScreenType screen, boolean forced)
    {
      // Shares MSG_REQUEST_VIEW with TopViewRequest, so a receiver has to tell the two apart by
      // class, not by messageType.
      super(MSG_REQUEST_VIEW);
      this.screen = screen;
      this.forced = forced;
    }
  }

  public static final class TopViewRequest extends ComponentHolder
  {
    public final ScreenType screen;

    public TopViewRequest(ScreenType screen)
    {
      // Same message type as ConditionalRequest, but with no forced flag.
      super(MSG_REQUEST_VIEW);
      this.screen = screen;
    }
  }

  public static final class SystemViewRequest extends ComponentHolder
  {
    public SystemViewRequest()
    {
      // Carries no screen; the message type alone says what is asked.
      super(MSG_SYSTEM_VIEW);
    }
  }

  /** An update for the PKCS12 password screen. */
  public static final class PKCSUpdate extends ComponentHolder
  {
    public static enum Instruction
    {
      PASSW_RESULT_PCKS12, PASSW_RESULT_OTP, AFTER_POSTPONE, RESPONCE_FOR_GET_NEW_REQUEST
    }

    public final UIUpdateType updateType;
    /**
     * Public and mutable: the sender fills only the fields that matter for the instruction, and
     * the rest stay false or null.
     */
    public Instruction pkcsInstruction;
    public boolean pkcsSetPasswResult;
    public boolean newUIRequest;
    public boolean newUIRequestAfterPostpone;
    public boolean newUIRequestAfterOtp;
    public boolean newRequestResult;
    public GDPKCSPassword.PasswordResultCode statusType;
    public String message;
    public String details;
    public String info;
    public boolean requirePassw;
    public boolean requireCert;
    public String uuid;
    public GDPKCSPassword.PasswordStatus status;
    public String resultMessage;

    public PKCSUpdate(UIUpdateType updateType)
    {
      // Every update shares MSG_UI_UPDATE; updateType (only UI_PKCS_UPDATE exists) and
      // pkcsInstruction tell updates apart.
      super(MSG_UI_UPDATE);
      this.updateType = updateType;
    }
  }
}
