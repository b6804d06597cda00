/*
 * Split-billing dialog for the no-roaming alert, with a cancel button and a positive button but no
 * check box. Both button listeners must be set before the fragment creates its dialog, which uses
 * fixed localisation keys.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class NoRoamingDialog extends DialogHolder {

  private DialogInterface.OnClickListener cancelListener;
  private DialogInterface.OnClickListener positiveListener;

  public final void setPositiveListener(final DialogInterface.OnClickListener positiveListener) {
    this.positiveListener = positiveListener;
  }

  public final void setNegativeListener(final DialogInterface.OnClickListener cancelListener) {
    this.cancelListener = cancelListener;
  }

  @Override
  public final SplitBillingHandler.AlertType getAlertType() {
    return SplitBillingHandler.AlertType.GD_NO_ROAMING_ALERT;
  }

  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Only the two button listeners are checked. Null is passed as the checked listener, so
    // buildDialog leaves the check box hidden.
    if (positiveListener == null || cancelListener == null) {
      throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
    }
    return buildDialog("GDCoveredDataNoRoamingAlert Title",
        "GDCoveredDataNoRoamingAlert messageKey",
        "GDCoveredDataNoRoamingAlert cancelButtonKey",
        cancelListener,
        "GDCoveredDataNoRoamingAlert positiveButtonKey",
        positiveListener, null);
  }

}
