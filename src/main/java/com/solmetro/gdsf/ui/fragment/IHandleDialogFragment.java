/*
 * Lets a host activity take over showing a dialog fragment under a given tag.
 */
package com.solmetro.gdsf.ui.fragment;

import android.app.DialogFragment;

public interface IHandleDialogFragment {
    public void openDialogFragment(DialogFragment fragment, String tag);
}
