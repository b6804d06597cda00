/*
 * A dialog that shows the waiting layout in the GDWaitingDialog style. On a simulator its spinner
 * is disabled and hidden, and a missing spinner view is tolerated.
 */
package com.solmetro.gd.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.solmetro.gd.R;
import com.solmetro.gd.ndkproxy.GDDeviceInfo;

public final class WaitingDialog
  extends Dialog
{
  public WaitingDialog(Context context)
  {
    super(context, R.style.GDWaitingDialog);
    setContentView(R.layout.gd_dialog_waiting_view);
    if (GDDeviceInfo.isSimulator())
    {
      ProgressBar spinner = (ProgressBar)findViewById(R.id.gd_spinner);
      if (spinner != null)
      {
        spinner.setEnabled(false);
        // INVISIBLE keeps the spinner's space in the layout, so the dialog's size does not change.
        spinner.setVisibility(View.INVISIBLE);
      }
    }
  }
}
