/*
 * Split-billing dialog for the roaming data-limit alert, with a cancel button and a positive
 * button but no check box. Both listeners are set before showing and passed with fixed
 * localisation keys to buildDialog.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class RoamingDataLimitDialog extends DialogHolder {

  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener cancelListener;

  public final void setPositiveListener(final DialogInterface.OnClickListener positiveListener) {
    this.positiveListener = positiveListener;
  }

  public final void setNegativeListener(final DialogInterface.OnClickListener cancelListener) {
    this.cancelListener = cancelListener;
  }

  @Override
  public final SplitBillingHandler.AlertType getAlertType() {
    return SplitBillingHandler.AlertType.GD_SHOW_ROAMING_DATA_LIMIT_ALERT;
  }

  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Throws an Error if either button listener is missing. Passing null as the checked listener
    // keeps the check box hidden.
    if (positiveListener == null || cancelListener == null) {
      throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
    }
    return buildDialog("GDCoveredRoamingDataLimitAlert Title",
        "GDCoveredRoamingDataLimitAlert messageKey",
        "GDCoveredRoamingDataLimitAlert cancelButtonKey",
        cancelListener,
        "GDCoveredRoamingDataLimitAlert positiveButtonKey",
        positiveListener, null);
  }

}
