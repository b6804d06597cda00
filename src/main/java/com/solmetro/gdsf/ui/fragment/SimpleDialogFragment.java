/*
 * Shows a one-button message dialog, inflated from a layout, with an optional icon to the left of
 * the text. The message is required, and onCreateDialog throws IllegalStateException if it was
 * never set. When finish-on-success is enabled, OK sets RESULT_OK on the host activity and
 * finishes it; otherwise OK only closes the dialog. Message, icon and flag are saved and restored
 * across recreation.
 */
package com.solmetro.gdsf.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.salesforce.androidsdk.R;

public class SimpleDialogFragment extends DialogFragment {

    /**
     * The byte -1 widens to the int -1 for comparison with the int fields.
     */
    protected static final byte NO_RESOURCE = -1;

    protected static final String RESOURCE_KEY_MESSAGE = "savedMessageResource";
    protected static final String RESOURCE_KEY_ICON = "savedIconResource";
    protected static final String RESOURCE_KEY_CLOSE_ON_SUCCESS = "closeOnSuccess";
    protected int mIconResource = NO_RESOURCE;
    protected int mMessageResource = NO_RESOURCE;
    protected boolean mCloseOnSuccess = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mCloseOnSuccess = savedInstanceState.getBoolean(RESOURCE_KEY_CLOSE_ON_SUCCESS);
            mMessageResource = savedInstanceState.getInt(RESOURCE_KEY_MESSAGE);
            mIconResource = savedInstanceState.getInt(RESOURCE_KEY_ICON);
        }

        // The check runs when the dialog is built, not when the setters are called.
        if (NO_RESOURCE == mMessageResource) {
            throw new IllegalStateException("Message should be defined.");
        }

        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.gdsf_dialog_generic, null);
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        final TextView tv = (TextView) view.findViewById(R.id.dialog_generic_text);

        tv.setText(mMessageResource);
        if (mIconResource != NO_RESOURCE) {
            // The icon is placed on the left side only; the zeros leave the top, right and bottom
            // without a drawable.
            tv.setCompoundDrawablesWithIntrinsicBounds(mIconResource, 0, 0,
                    0);
        }

        b.setView(view);

        // With a null listener the OK button still closes the dialog, because AlertDialog buttons
        // dismiss after a click.
        DialogInterface.OnClickListener onClickListener = null;
        if (mCloseOnSuccess) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The result is set before finish so the calling activity receives RESULT_OK.
                    getActivity().setResult(android.app.Activity.RESULT_OK);
                    getActivity().finish();
                }
            };
        }
        b.setPositiveButton(android.R.string.ok, onClickListener);

        return b.create();
    }

    public void setMessage(final int resource) {
        mMessageResource = resource;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setIcon(final int resource) {
        mIconResource = resource;
    }

    public void setFinishActivityOnSuccess(final boolean close) {
        mCloseOnSuccess = close;
    }

    @Override
    public void onSaveInstanceState(Bundle argOutState) {
        // Writes the same keys that onCreateDialog reads back when recreated.
        argOutState.putInt(RESOURCE_KEY_MESSAGE, mMessageResource);
        argOutState.putInt(RESOURCE_KEY_ICON, mIconResource);
        argOutState.putBoolean(RESOURCE_KEY_CLOSE_ON_SUCCESS, mCloseOnSuccess);
        super.onSaveInstanceState(argOutState);
    }
}
