/*
 * Split-billing dialog for the no-data-plan alert. The three listeners must be set before it is
 * shown; onCreateDialog then hands them with fixed localisation keys to DialogHolder.buildDialog,
 * giving a title, a message, two buttons and a "Don't show again" check box.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;

public final class NoDataPlanDialog extends DialogHolder {

  private CompoundButton.OnCheckedChangeListener checkedListener;
  private DialogInterface.OnClickListener cancelListener;
  private DialogInterface.OnClickListener positiveListener;

  public final void setPositiveListener(final DialogInterface.OnClickListener positiveListener) {
    this.positiveListener = positiveListener;
  }

  public final void setNegativeListener(final DialogInterface.OnClickListener cancelListener) {
    this.cancelListener = cancelListener;
  }

  public final void setCheckedChangeListener(final CompoundButton.OnCheckedChangeListener checkedListener) {
    this.checkedListener = checkedListener;
  }

  @Override
  public final SplitBillingHandler.AlertType getAlertType() {
    // Identifies this dialog's alert type; the DialogHolder base returns null.
    return SplitBillingHandler.AlertType.GD_NO_DATA_PLAN_ALERT;
  }

  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Throws an Error if any listener is still null; unlike the roaming dialogs, the check-box
    // listener is required here too.
    if (positiveListener == null || cancelListener == null || checkedListener == null) {
      throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
    }
    return buildDialog("GDCoveredDataUnavailableAlert Title",
        "GDCoveredDataUnavailableAlert messageKey",
        "GDCoveredDataUnavailableAlert cancelButtonKey",
        cancelListener,
        "GDCoveredDataUnavailableAlert positiveButtonKey",
        positiveListener, checkedListener);
  }
}
