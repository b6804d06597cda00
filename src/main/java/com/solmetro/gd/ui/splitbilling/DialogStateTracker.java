/*
 * Keeps one shared, synchronized record of which split billing dialog types are open, plus a
 * pending flag and a selected current dialog. Creating a dialog adds its type once and reports the
 * display to the UI manager. Destroying a dialog removes its type, sets or clears the current
 * dialog, and reports dismissal once no types remain. selectFirstDialog picks the oldest open type
 * only while pending is true, and turning pending off clears the selection.
 */
package com.solmetro.gd.ui.splitbilling;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ui.UiManager;

import java.util.LinkedList;

public final class DialogStateTracker {

    private final static DialogStateTracker instance = new DialogStateTracker();

    private final LinkedList<SplitBillingHandler.AlertType> dialogs = new LinkedList<SplitBillingHandler.AlertType>();

    private boolean pending = false;

    private SplitBillingHandler.AlertType currentDialog;

    public static DialogStateTracker getInstance() {
        return DialogStateTracker.instance;
    }

    public final synchronized void recordDialogCreation(DialogHolder holder) {
        // The contains check keeps each type in the list at most once, so one remove in
        // recordDialogDestruction drops it completely.
        if (!dialogs.contains(holder.getAlertType()))
            dialogs.add(holder.getAlertType());
        UiManager.getInstance().onSplitBillingDialogShown();
    }

    public final synchronized void recordDialogDestruction(DialogHolder holder, boolean clearCurrent) {
        GDLog.log(16, "GDSplitBillingDialogState recordDialogDestruction\n");
        // With clearCurrent false, the dialog being destroyed becomes the current dialog, even
        // though its type is removed from the open list.
        currentDialog = clearCurrent ? null : holder.getAlertType();
        dialogs.remove(holder.getAlertType());
        if (dialogs.isEmpty())
            UiManager.getInstance().onSplitBillingDialogsDismissed();
    }

    public final synchronized boolean isPending() {
        return pending;
    }

    public final synchronized boolean hasDialogs() {
        return !dialogs.isEmpty();
    }

    public final synchronized void setPending(boolean value) {
        pending = value;
        if (!value)
            currentDialog = null;
    }

    public final synchronized void selectFirstDialog() {
        if (!dialogs.isEmpty() && pending) {
            currentDialog = dialogs.getFirst();
        }
    }

    public final synchronized SplitBillingHandler.AlertType getCurrentDialog() {
        return currentDialog;
    }


}
