/*
 * Offers a chooser of apps for an intent and launches the chosen one through App.trigger, showing
 * a toast on failure. show skips the dialog when there is exactly one candidate; otherwise the
 * host activity or the fragment manager shows the list built by OpenInAdapter. Candidates and
 * intent are held in fields set by the constructors, and retaining the instance keeps them across
 * configuration changes.
 */
package com.solmetro.gdsf.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.model.App;
import com.solmetro.gdsf.model.OpenInAdapter;
import com.salesforce.androidsdk.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Silences lint's warning about fragment constructors that take arguments; the no-argument
 * constructor leaves both fields null.
 */
@SuppressLint("ValidFragment")
public class OpenInDialogFragment extends DialogFragment {

    private Set<App> mActivities;

    private Intent mIntent;

    public static final String TAG = "OpenDialogFragment";

    /**
     * The single-candidate case launches at once. Zero or several candidates go to the host's
     * handler when it implements IHandleDialogFragment, or else to the fragment manager under TAG.
     */
    public void show(Activity activity) {
        
        if (mActivities.size() == 1) {
            for (App info : mActivities) {
                executeApp(info, activity);
            }
        } else if (activity instanceof IHandleDialogFragment){
            ((IHandleDialogFragment)activity).openDialogFragment(this, TAG);
        } else {
            show(activity.getFragmentManager(), TAG);
        }
    }

    public OpenInDialogFragment(Set<App> activities, Intent intent) {
        mActivities = activities;
        mIntent = intent;
    }

    public OpenInDialogFragment(List<ResolveInfo> activities, Intent intent) {

        mActivities = new HashSet<App>(activities.size());

        for (ResolveInfo info : activities) {
            mActivities.add(new App(info));
        }

        mIntent = intent;
    }

    public OpenInDialogFragment() {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gdsf_open_in);
        final OpenInAdapter adapter = new OpenInAdapter(getActivity(), mActivities);
        builder.setAdapter(adapter,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int which) {
                    final App info = adapter.getApp(which);
                    executeApp(info, getActivity());
                }
            });

        Dialog dialogInstance = builder.create();
        // Tapping outside the list cancels the dialog without launching anything.
        dialogInstance.setCanceledOnTouchOutside(true);
        return dialogInstance;
    }

    private void executeApp(App app, Activity usedActivity) {
        // The intent is changed in place to target the chosen component explicitly.
        mIntent.setClassName(app.packageName, app.name);
        // 0 means success; otherwise this holds the string resource id shown in the toast.
        int error = 0;
        try {            
            app.trigger(usedActivity, mIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("executeApp","Activity not found for App: " + app.toString());
            error = R.string.gdsf_error_cannot_transfer_file;
        } catch (GDServiceException e) {
            Log.e("executeApp","GDServiceException when triggering " + app.toString() + ": " + e.getMessage());
            error = R.string.gdsf_icc_service_run_failed;
        }
        // The toast appears only when one of the catch blocks ran.
        if (error != 0) {
            Utils.showToastMessageLong(error);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.DialogFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed on a
        // configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
