/*
 * Split-billing dialog for the roaming-blocked alert, with a single button whose handler comes
 * from setPositiveListener. Unlike the other alert dialogs, this class is not final.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class RoamingBlockedDialog extends DialogHolder {

  private DialogInterface.OnClickListener positiveListener;

  public final void setPositiveListener(final DialogInterface.OnClickListener positiveListener) {
    this.positiveListener = positiveListener;
  }

  @Override
  public final SplitBillingHandler.AlertType getAlertType() {
    return SplitBillingHandler.AlertType.GD_ROAMING_BLOCKED_ALERT;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    if (positiveListener == null) {
      throw new Error(RoamingBlockedDialog.class.getSimpleName() + "was initialized incorrectly");
    }
    // The listener goes into the negative slot with the cancel-button key, and the positive key is
    // null, so the only visible button is the layout's cancel button, and it runs this listener.
    return buildDialog("GDRoamingDataBlockedAlert Title",
        "GDRoamingDataBlockedAlert messageKey",
        "GDRoamingDataBlockedAlert cancelButtonKey",
        positiveListener, null, null, null);

  }

}
