package com.solmetro.gd.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.service.uistate.UIStateManager;

/**
 * The runtime side of the UI state: when the view stack changed (message 1051) it opens the
 * view now on top, or closes the pending one when the stack is empty.
 */
public final class ServiceStateManager extends Handler
{
  private static ServiceStateManager instance;

  private ServiceStateManager()
  {
    super(Looper.getMainLooper());
  }

  public static synchronized ServiceStateManager getInstance()
  {
    if (instance == null) {
      instance = new ServiceStateManager();
    }
    return instance;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    if (msg.what == 1051) {
      UIStateManager.getInstance().popView();
    }
  }

  public final void onViewClosed()
  {
    GDLog.log(16, "ServiceStateManager: view closed\n");
  }
}
