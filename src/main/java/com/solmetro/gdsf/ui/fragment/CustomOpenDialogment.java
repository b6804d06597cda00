/*
 * Lets the user pick which installed app should handle an intent, then starts the chosen activity
 * with that intent. Candidates arrive as a set of App wrappers or as a list of ResolveInfo
 * results. show either launches at once when there is exactly one candidate, or shows a chooser
 * dialog that lists them through OpenInAdapter. A pick goes through executeApp, which points the
 * shared intent at the chosen component and starts it. Candidates and intent are saved as
 * ResolveInfo and Parcelable data, and onCreateDialog restores them when the fields are null after
 * recreation.
 */
package com.solmetro.gdsf.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.model.App;
import com.solmetro.gdsf.model.OpenInAdapter;
import com.salesforce.androidsdk.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomOpenDialogment extends DialogFragment {


	/**
	 * Candidates are held in a HashSet, so duplicates collapse according to App's equals and
	 * hashCode.
	 */
	private Set<App> mActivities;
	/**
	 * Shared by every launch: executeApp changes this same object in place (flags and component),
	 * so the last pick stays set on it.
	 */
	private Intent mIntent;

    public static final String TAG = "OpenDialogFragment";
    private static final String KEY_ACTIVITIES = "savedActivities";
    private static final String KEY_INTENT = "savedIntent";

    /**
     * A constructor that fills mActivities must run first, since the no-argument constructor
     * leaves it null. Zero or several candidates go to the dialog. A host implementing
     * IHandleDialogFragment decides how the dialog is shown; otherwise the activity's fragment
     * manager shows it under TAG.
     */
    public void show(Activity activity) {
        // With exactly one candidate the loop body runs once and launches it without showing any
        // dialog.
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

    /** Used when the system recreates the fragment; the apps and the intent come from the saved state. */
    public CustomOpenDialogment() {
    }

    public CustomOpenDialogment(Set<App> activities, Intent intent) {
        mActivities = activities;
        mIntent = intent;
    }

    /**
     * Wraps each ResolveInfo in an App, with the set pre-sized to the list length.
     */
    public CustomOpenDialogment(List<ResolveInfo> activities, Intent intent) {
        mActivities = new HashSet<App>(activities.size());
        for (ResolveInfo info : activities) {
            mActivities.add(new App(info));
        }

        mIntent = intent;
    }

	/*
	  * (non-Javadoc)
	  *
	  * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	  */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Retaining the instance keeps the fields across configuration changes, so the restore
		// branch below runs only when they are null, as after recreation from saved state.
		setRetainInstance(true);
		if (mActivities == null) {
			mActivities = new HashSet<App>();
			// Reads the list that onSaveInstanceState wrote under KEY_ACTIVITIES and wraps each
			// entry in a new App.
			for (ResolveInfo info : savedInstanceState.<ResolveInfo>getParcelableArrayList(KEY_ACTIVITIES)) {
				mActivities.add(new App(info));
			}
			mIntent = savedInstanceState.getParcelable(KEY_INTENT);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.gdsf_open_in);

        final OpenInAdapter adapter = new OpenInAdapter(getActivity(), mActivities);
		builder.setAdapter(adapter,
		    new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(final DialogInterface dialog,
			                        final int which) {
				    // which is the tapped row's position, and the adapter maps it back to its App.
				    final App info = adapter.getApp(which);
				    executeApp(info, getActivity());
			    }
		    });

		return builder.create();
	}

    private void executeApp(App app, Activity activity) {
        ResolveInfo ri = app.resolveInfo;
        ActivityInfo activityInfo =ri.activityInfo;
        // An explicit component built from the package and class name sends the intent only to the
        // chosen activity.
        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName,activityInfo.name);

        // setFlags replaces any flags the caller had put on the intent instead of adding to them.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mIntent.setComponent(name);

        Utils.startActivity(activity, mIntent);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only each App's ResolveInfo is saved, because that is what onCreateDialog rewraps.
		ArrayList<ResolveInfo> infos = new ArrayList<ResolveInfo>();
		for (App app : mActivities) {
			infos.add(app.resolveInfo);
		}
		outState.putParcelableArrayList(KEY_ACTIVITIES, infos);
		outState.putParcelable(KEY_INTENT, mIntent);
		super.onSaveInstanceState(outState);
	}

	/*
	  * (non-Javadoc)
	  *
	  * @see android.app.DialogFragment#onDestroyView()
	  */
	@Override
	public void onDestroyView() {
		// With a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

}
