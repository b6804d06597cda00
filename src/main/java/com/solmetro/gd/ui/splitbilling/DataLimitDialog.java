/*
 * Split-billing dialog for the data-limit alert. Callers set the positive, negative and
 * checked-change listeners before showing it, and onCreateDialog hands them with fixed
 * localisation keys to DialogHolder.buildDialog. Because the checked listener is non-null, the
 * dialog gets a title, a message, two buttons and a "Don't show again" check box.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;

public final class DataLimitDialog extends DialogHolder {

  private CompoundButton.OnCheckedChangeListener checkedListener;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener cancelListener;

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
    return SplitBillingHandler.AlertType.GD_SHOW_DATA_LIMIT_ALERT;
  }

  @Override
  public final Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Throws an Error, not an exception, if any of the three listeners is still null, so every
    // setter must run before the fragment creates its dialog.
    if (positiveListener == null || checkedListener == null || cancelListener == null) {
      throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
    }
    return buildDialog("GDCoveredDataLimitAlert Title",
        "GDCoveredDataLimitAlert messageKey",
        "GDCoveredDataLimitAlert cancelButtonKey",
        cancelListener,
        "GDCoveredDataUnavailableAlert positiveButtonKey",
        positiveListener, checkedListener);
  }

}
