/*
 * Keeps a stack of requested UI screens ordered by priority and tells registered Handlers when the
 * stack changes. showView runs prepareStackFor to drop superseded entries or refuse the request,
 * then pushes the accepted state and broadcasts message 1051. closeView pops a matching top entry
 * and sends the same message. Both mark the ViewStack dirty, and popView later hands the top entry
 * to its screen controller (found through classForScreen and controllerFor) and announces it as
 * pending. The viewStack object is the lock for every stack change, and each Handler receives its
 * own copy of each message.
 */
package com.solmetro.gd.service.uistate;

import android.os.Handler;
import android.os.Message;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDDisclaimerManager;
import com.solmetro.gd.ndkproxy.enterprise.GDEPasswordChanger;
import com.solmetro.gd.ndkproxy.enterprise.GDEPasswordUnlock;
import com.solmetro.gd.ndkproxy.enterprise.GDEProvisionManager;
import com.solmetro.gd.ndkproxy.ui.DelegationSelectionScreen;
import com.solmetro.gd.ndkproxy.ui.GDBlock;
import com.solmetro.gd.ndkproxy.ui.GDEnterpriseProvisionUI;
import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword;
import com.solmetro.gd.ndkproxy.ui.GDRemoteLock;
import com.solmetro.gd.ndkproxy.ui.LearnMoreScreen;
import com.solmetro.gd.ndkproxy.ui.SplitBillingTutorialScreen;
import com.solmetro.gd.ndkproxy.ui.WelcomeScreen;
import com.solmetro.gd.service.ServiceStateManager;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class UIStateManager
{
  /**
   * Also used as the monitor around every push, pop and removal.
   */
  private ViewStack viewStack;
  /**
   * Handlers registered through addListener; every broadcast goes to each of them in list order.
   */
  private List<Handler> listeners;
  private static UIStateManager instance = null;
  /**
   * Top entry last announced by popView; clearPending sends a CloseRequest for its screen once the
   * stack becomes empty.
   */
  private ComponentHolder.ComponentState pendingOpen;
  
  /**
   * Drops stack entries that the new instruction supersedes. Returns whether the
   * instruction may be shown; level 12 entries are never removed nor block others.
   */
  private boolean prepareStackFor(ComponentHolder.ComponentState instruction)
  {
    boolean willShow = false;
    if (instruction.priority == 12)
    {
      willShow = true;
    }
    else
    {
      synchronized (viewStack)
      {
        // Scans from the top down and removes outranked entries as it passes them. With stack
        // priorities [5, 8] and an incoming 7, the 8 is dropped first, then the 5 stops the scan
        // and false is returned.
        for (int i = viewStack.size() - 1; i >= 0; i--)
        {
          ComponentHolder.ComponentState stackEntry = viewStack.get(i);
          if (stackEntry.priority != 12) {
            if (stackEntry.priority < instruction.priority)
            {
              // The only exception on refusal: an activation-unlock screen on top lets a
              // change-password instruction through, and showView then pushes it above that
              // screen.
              if ((currentView() != null) && (currentView() instanceof ComponentHolder.ComponentState)) {
                return (((ComponentHolder.ComponentState)currentView()).screen == ComponentHolder.ScreenType.UI_SCREEN_ACTIVATION_UNLOCK) && (instruction.screen == ComponentHolder.ScreenType.UI_SCREEN_CHANGE_PASSWORD);
              }
              return false;
            }
            // Superseded PKCS12 password entries are kept and end up underneath the new entry.
            if (stackEntry.screen != ComponentHolder.ScreenType.UI_SCREEN_SMIME_PKCS12_PASSWORD)
            {
              viewStack.removeAt(i);
            }
          }
        }
        // Reached when no entry blocked the instruction, including when the stack is empty.
        willShow = true;
      }
    }
    return willShow;
  }
  
  private boolean isTopView(ComponentHolder.ScreenType screen)
  {
     synchronized (viewStack)
    {
      // Checks isEmpty before peeking, because peek throws on an empty stack.
      return (!viewStack.isEmpty()) && (viewStack.peek().screen == screen);
    }
  }
  
  public final boolean showView(ComponentHolder.ComponentState curInstruction)
  {
    boolean result;
    
    // A progress update while the progress screen is already on top reports success without
    // pushing a duplicate or notifying listeners.
    if ((curInstruction.screen == ComponentHolder.ScreenType.UI_SCREEN_PROVISION_PROGRESS) && (isTopView(ComponentHolder.ScreenType.UI_SCREEN_PROVISION_PROGRESS)))
    {
      result = true;
    }
    else if (result = prepareStackFor(curInstruction))
    {
      synchronized (viewStack)
      {
        viewStack.push(curInstruction);
      }
      // Message 1051 has no payload and goes to every listener after each successful push.
      dispatchMessage(MessageUtils.create(1051));
    }
    
    return result;
  }
  
  private static void dispatchOpenInstruction(ComponentHolder.ComponentState curInstruction)
  {
    // Two-step lookup: first from screen to controller class, then from class to that class's
    // getInstance singleton.
    Class<?> controllerClass = classForScreen(curInstruction.screen);
    ViewOpener controller = controllerFor(controllerClass);
    controller.setOpenInstruction(curInstruction);
  }
  
  private static Class<?> classForScreen(ComponentHolder.ScreenType screen)
  {
    Class<?> controllerClass;
    
    // Several screens share one controller; for example, all four unlock variants go to
    // GDEPasswordUnlock. Unlisted screens map to null.
    switch (screen)
    {
    case UI_SCREEN_WELCOME: 
      controllerClass = WelcomeScreen.class;
      break;
    case UI_SCREEN_PROVISION: 
    case UI_SCREEN_PROVISION_REMOTE_LOCK: 
      controllerClass = GDEProvisionManager.class;
      break;
    case UI_SCREEN_PROVISION_PROGRESS: 
      controllerClass = GDEnterpriseProvisionUI.class;
      break;
    case UI_SCREEN_DISCLAIMER: 
      controllerClass = GDDisclaimerManager.class;
      break;
    case UI_SCREEN_CHANGE_PASSWORD: 
    case UI_SCREEN_SET_PASSWORD: 
      controllerClass = GDEPasswordChanger.class;
      break;
    case UI_SCREEN_ACTIVATION_UNLOCK: 
    case UI_SCREEN_UNLOCK: 
    case UI_SCREEN_UNLOCK_WITH_PIN: 
    case UI_SCREEN_UNLOCK_AFTER_TIMEOUT: 
      controllerClass = GDEPasswordUnlock.class;
      break;
    case UI_SCREEN_SMIME_PKCS12_PASSWORD: 
      controllerClass = GDPKCSPassword.class;
      break;
    case UI_SCREEN_BLOCK: 
    case UI_SCREEN_BLOCK_REMOTE_LOCKED: 
    case UI_SCREEN_DEVICE_WIPE: 
    case UI_SCREEN_INTERAPP_LOCK: 
    case UI_SCREEN_PLEASEWAIT: 
    case UI_SCREEN_GET_ACCESS_KEY: 
      controllerClass = GDBlock.class;
      break;
    case UI_SCREEN_REMOTE_LOCK: 
      controllerClass = GDRemoteLock.class;
      break;
    case UI_SCREEN_ACTIVATION_DELEGATION_SELECTION: 
      controllerClass = DelegationSelectionScreen.class;
      break;
    case UI_SCREEN_LEARN_MORE: 
      controllerClass = LearnMoreScreen.class;
      break;
    case UI_SCREEN_SPLIT_BILLING_TUTORIAL: 
      controllerClass = SplitBillingTutorialScreen.class;
      break;
    default: 
      controllerClass = null;
    }
    
    return controllerClass;
  }
  
  private static ViewOpener controllerFor(Class<?> controllerClass)
  {
    ViewOpener controller;
    
    // Returns null for a null or unrecognised class.
    if (controllerClass == WelcomeScreen.class) {
      controller = WelcomeScreen.getInstance();
    } else if (controllerClass == GDEProvisionManager.class) {
      controller = GDEProvisionManager.getInstance();
    } else if (controllerClass == GDEnterpriseProvisionUI.class) {
      controller = GDEnterpriseProvisionUI.getInstance();
    } else if (controllerClass == GDEPasswordChanger.class) {
      controller = GDEPasswordChanger.getInstance();
    } else if (controllerClass == GDEPasswordUnlock.class) {
      controller = GDEPasswordUnlock.getInstance();
    } else if (controllerClass == GDPKCSPassword.class) {
      controller = GDPKCSPassword.getInstance();
    } else if (controllerClass == GDBlock.class) {
      controller = GDBlock.getInstance();
    } else if (controllerClass == GDRemoteLock.class) {
      controller = GDRemoteLock.getInstance();
    } else if (controllerClass == DelegationSelectionScreen.class) {
      controller = DelegationSelectionScreen.getInstance();
    } else if (controllerClass == LearnMoreScreen.class) {
      controller = LearnMoreScreen.getInstance();
    } else if (controllerClass == GDDisclaimerManager.class) {
      controller = GDDisclaimerManager.getInstance();
    } else if (controllerClass == SplitBillingTutorialScreen.class) {
      controller = SplitBillingTutorialScreen.getInstance();
    } else {
      controller = null;
    }
    return controller;
  }
  
  private void setPendingOpen(ComponentHolder.ComponentState viewOpenInstruction)
  {
    // Listeners hear about the open before it is recorded as pending.
    notifyListeners(viewOpenInstruction);
    pendingOpen = viewOpenInstruction;
  }
  
  private void clearPending()
  {
    if (pendingOpen != null)
    {
      // pendingOpen is nulled after sending, so repeated calls while the stack stays empty notify
      // only once.
      notifyListeners(new ComponentHolder.CloseRequest(pendingOpen.screen));
      pendingOpen = null;
    }
  }
  
  public final boolean closeView(ComponentHolder.CloseRequest instruction)
  {
     synchronized (viewStack)
    {
      if (viewStack.isEmpty())
      {
        GDLog.log(13, "UIStateManager: tried to close the current view but the view stack is empty\n");
      }
      else if (viewStack.matchesTop(instruction))
      {
        viewStack.pop();
        dispatchMessage(MessageUtils.create(1051));
      }
    }
    // The service state manager is told of every close attempt, ignored ones included, and the
    // method returns true in every case.
    ServiceStateManager.getInstance().onViewClosed();

    return true;
  }
  
  public final boolean requestView(ComponentHolder.ConditionalRequest instruction)
  {
    boolean willShow = false;
    // forced skips the top-of-stack check; neither path changes the stack.
    if ((instruction.forced) || (isTopView(instruction.screen)))
    {
      notifyListeners(instruction);
      willShow = true;
    }
    return willShow;
  }
  
  public final boolean requestViewIfAllowed(ComponentHolder.TopViewRequest instruction)
  {
    // Like requestView, but with no forced override.
    if (isTopView(instruction.screen))
    {
      notifyListeners(instruction);
      return true;
    }
    return false;
  }
  
  public final ComponentHolder currentView()
  {
    // Returns null when the stack is empty.
    return viewStack.isEmpty() ? null : viewStack.peek();
  }
  
  public final boolean showSystemView(ComponentHolder.SystemViewRequest instruction)
  {
    // Goes straight to listeners; the stack is neither consulted nor changed.
    notifyListeners(instruction);
    return true;
  }
  
  /**
   * Removes nothing despite its name. If the stack changed since the last call, it opens the
   * current top through its controller and announces it, or announces a close of the pending
   * screen if the stack is now empty. Otherwise it does nothing.
   */
  public final void popView()
  {
     synchronized (viewStack)
    {
      if (viewStack.isDirty())
      {
        viewStack.clearDirty();
        if (viewStack.isEmpty()) {
          clearPending();
        } else {
          ComponentHolder.ComponentState topView = viewStack.peek();
          dispatchOpenInstruction(topView);
          setPendingOpen(topView);
        }
      }
    }
  }
  
  public final void handleMessage(Message msg)
  {
    // msg.obj must be a ComponentState; any other payload throws ClassCastException.
    showView((ComponentHolder.ComponentState)msg.obj);
  }
  
  public final void reopenCurrentView()
  {
    ComponentHolder.ComponentState closeMe = null;
    synchronized (viewStack)
    {
      if (viewStack.isEmpty())
      {
        GDLog.log(13, "UIStateManager.handleClientOpenViewRequest: _viewStack is empty!\n");
        return;
      }
      closeMe = viewStack.peek();
    }
    // Passes the top entry's own screen, so closeView's match check passes and pops it unless the
    // stack changed in between. The pop marks the stack dirty for the next popView.
    closeView(new ComponentHolder.CloseRequest(closeMe.screen));
  }
  
  public final void addListener(Handler listener)
  {
    listeners.add(listener);
  }
  
  public void notifyListeners(ComponentHolder componentHolder)
  {
    // The holder's own messageType picks the message code, and the holder itself rides along as
    // the payload.
    Message currentMsg = MessageUtils.createWithPayload(componentHolder.messageType, componentHolder);
    dispatchMessage(currentMsg);
  }
  
  private void dispatchMessage(Message msg)
  {
    Iterator<Handler> it = listeners.iterator();
    while (it.hasNext())
    {
      Handler listener = it.next();
      GDLog.log(16, "UIStateManager: sending " + msg + " to:" + listener + "\n");
      // Message.obtain(msg) gives each Handler a separate copy, since one Message instance cannot
      // sit in several queues.
      listener.sendMessage(Message.obtain(msg));
    }
  }
  
  private UIStateManager()
  {
    pendingOpen = null;
    
    viewStack = new ViewStack();
    listeners = new ArrayList<>();
  }
  
  /**
   * Lazily creates the single shared instance; synchronized so that concurrent first calls cannot
   * build two.
   */
  public static synchronized UIStateManager getInstance()
  {
    if (instance == null) {
      instance = new UIStateManager();
    }
    return instance;
  }
}
