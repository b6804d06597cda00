/*
 * Configurable alert dialog with an optional title, message, single- or multi-line text input and
 * OK/Cancel buttons, each given as a resource id. Callers set fields through the setters before
 * showing. onCreateDialog builds the dialog from those fields and skips any part still at
 * NO_RESOURCE. onSaveInstanceState stores the fields so that a recreated fragment builds the same
 * dialog. Button presses go to the host activity when it implements onClickListener, whose result
 * decides whether the dialog closes; getEditTextContent reads back the typed text.
 */
package com.solmetro.gdsf.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.salesforce.androidsdk.R;

public class GenericDialogFragment extends DialogFragment {

    /**
     * Sentinel for an unset resource: the byte -1 widens to the int -1 when assigned to the int
     * fields below.
     */
    protected static final byte NO_RESOURCE = -1;

    protected static final String RESOURCE_KEY_MESSAGE = "savedMessageResource";
    protected static final String EDIT_TEXT_ENABLED = "savedEditTextEnabled";
    protected static final String RESOURCE_EDIT_TEXT_HINT = "savedEditTextHintResource";
    protected static final String EDIT_TEXT_LINES = "savedEditTextLines";
    protected static final String RESOURCE_KEY_OK = "savedOkResource";
    protected static final String RESOURCE_KEY_CANCEL = "savedCancelResource";
    protected static final String RESOURCE_KEY_TITLE = "savedTitleResource";

    protected int mTitleResource = NO_RESOURCE;
    protected int mMessageResource = NO_RESOURCE;
    protected boolean mEditTextEnabled = false;
    protected int mEditTextHintResource = NO_RESOURCE;
    /**
     * Any value of 1 or less keeps the input in its default single-line mode.
     */
    protected int mEditTextLines = 1;

    protected int mOkResource = NO_RESOURCE;
    protected int mCancelResource = NO_RESOURCE;

    public enum ButtonEnum {
        OK, CANCEL
    }

    /**
     * Created only when the edit text is enabled, so it stays null otherwise.
     */
    private EditText mInput = null;

    /**
     * Returning true dismisses the dialog. Returning false keeps it open, for example so the user
     * can correct the input.
     */
    public interface onClickListener {
        public boolean onGenericDialogFragmentClick(String fragmentTag, ButtonEnum button, GenericDialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // All seven keys are written by onSaveInstanceState, so restored values replace whatever
        // was set before recreation.
        if (savedInstanceState != null) {
            mTitleResource = savedInstanceState.getInt(RESOURCE_KEY_TITLE);
            mMessageResource = savedInstanceState.getInt(RESOURCE_KEY_MESSAGE);
            mEditTextEnabled = savedInstanceState.getBoolean(EDIT_TEXT_ENABLED);
            mEditTextHintResource = savedInstanceState.getInt(RESOURCE_EDIT_TEXT_HINT);
            mEditTextLines = savedInstanceState.getInt(EDIT_TEXT_LINES);
            mOkResource = savedInstanceState.getInt(RESOURCE_KEY_OK);
            mCancelResource = savedInstanceState.getInt(RESOURCE_KEY_CANCEL);
        }

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        if (mTitleResource != NO_RESOURCE) {
            b.setTitle(mTitleResource);
        }
        if (mMessageResource != NO_RESOURCE) {
            b.setMessage(mMessageResource);
        }
        if (mEditTextEnabled) {

            mInput = new SecureEditText(getActivity());
            // A fixed id lets Android save and restore this view's own state, such as typed text,
            // with the dialog.
            mInput.setId(R.id.generic_dialog_fragment_edit_text);

            if (mEditTextHintResource != NO_RESOURCE) {
                mInput.setHint(mEditTextHintResource);
            }

            // For example, lines set to 4 switches the input to multi-line with a height of four
            // lines; 0 or 1 leaves it single-line.
            if (mEditTextLines > 1) {
                mInput.setSingleLine(false);
                mInput.setLines(mEditTextLines);
            }

            b.setView(mInput);
        }

        // A button is added only when its label resource was set.
        if (mOkResource != NO_RESOURCE) {
            b.setPositiveButton(mOkResource,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            // The activity is looked up at click time, so after recreation it is
                            // the current host.
                            final Activity activity = getActivity();
                            if (activity instanceof onClickListener) {
                                final onClickListener act = (onClickListener) activity;

                                // Passing the fragment's tag lets one listener tell several
                                // dialogs apart.
                                if (act.onGenericDialogFragmentClick(getTag(),
                                        ButtonEnum.OK, GenericDialogFragment.this))
                                    GenericDialogFragment.this.dismiss();

                            } else {
                                // Without a listener, the button just closes the dialog.
                                GenericDialogFragment.this.dismiss();
                            }

                        }
                    });
        }

        if (mCancelResource != NO_RESOURCE) {
            // Mirrors the OK button but reports ButtonEnum.CANCEL.
            b.setNegativeButton(mCancelResource,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            final Activity activity = getActivity();
                            if (activity instanceof onClickListener) {
                                final onClickListener act = (onClickListener) activity;

                                if (act.onGenericDialogFragmentClick(getTag(),
                                        ButtonEnum.CANCEL,
                                        GenericDialogFragment.this))
                                    GenericDialogFragment.this.dismiss();

                            } else {
                                GenericDialogFragment.this.dismiss();
                            }
                        }
                    });
        }

        return b.create();
    }

    public void setMessage(final int resource) {
        mMessageResource = resource;
    }

    public void enableEditText(final boolean enabled) {
        mEditTextEnabled = enabled;
    }

    public void setEditTextHint(final int resource) {
        mEditTextHintResource = resource;
    }

    public void setEditTextLines(final int lines) {
        mEditTextLines = lines;
    }

    public void setTitle(final int resource) {
        mTitleResource = resource;
    }

    public void setOk(final int resource) {
        mOkResource = resource;
    }

    public void setCancel(final int resource) {
        mCancelResource = resource;
    }

    /**
     * Returns an empty string when no input exists, either because the edit text was not enabled
     * or because the dialog has not been created yet.
     */
    public String getEditTextContent() {

        if (mInput != null)
            return mInput.getText().toString();

        return "";
    }

    @Override
    public void onSaveInstanceState(Bundle argOutState) {

        argOutState.putInt(RESOURCE_KEY_TITLE, mTitleResource);
        argOutState.putInt(RESOURCE_KEY_MESSAGE, mMessageResource);
        argOutState.putBoolean(EDIT_TEXT_ENABLED, mEditTextEnabled);
        argOutState.putInt(RESOURCE_EDIT_TEXT_HINT, mEditTextHintResource);
        argOutState.putInt(EDIT_TEXT_LINES, mEditTextLines);
        argOutState.putInt(RESOURCE_KEY_OK, mOkResource);
        argOutState.putInt(RESOURCE_KEY_CANCEL, mCancelResource);
        super.onSaveInstanceState(argOutState);
    }
}
