/*
 * Static helpers that build preconfigured dialog fragments from string resource ids. Error and
 * success dialogs are SimpleDialogFragment instances with a fixed icon; yes/no prompts are
 * GenericDialogFragment instances. The caller still has to show the returned fragment.
 */
package com.solmetro.gdsf.ui.fragment;

import android.app.DialogFragment;

import com.salesforce.androidsdk.R;

public class DialogFactory {

    public static DialogFragment getErrorDialog(int messageResourceId) {
        return getDialog(messageResourceId, R.drawable.gdsf_ic_not_ok);
    }

    public static DialogFragment getSuccessDialog(int messageResourceId) {
        return getDialog(messageResourceId, R.drawable.gdsf_ic_ok);
    }

    /**
     * The icon resource is drawn to the left of the message text by SimpleDialogFragment.
     */
    public static DialogFragment getDialog(int messageResourceId, int iconResId) {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setMessage(messageResourceId);
        dialog.setIcon(iconResId);
        return dialog;
    }

    /**
     * Button labels come from the platform's yes/no strings. Clicks reach the host activity if it
     * implements GenericDialogFragment.onClickListener.
     */
    public static DialogFragment getYesNoDialog(int titleResourceId, int messageResourceId) {
        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setTitle(titleResourceId);
        dialog.setMessage(messageResourceId);
        dialog.setOk(android.R.string.yes);
        dialog.setCancel(android.R.string.no);
        return dialog;
    }

    /**
     * A private constructor keeps the class usable only through its static methods.
     */
    private DialogFactory() {

    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new CloneNotSupportedException();
    }
}
