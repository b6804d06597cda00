/*
 * Settings screen that lists rows from SettingsAdapter and, on a click, switches on the row's
 * action code to open the About or License screen, upload logs, reload, clear cached resources,
 * open the password-change UI or log out. The adapter is created on the first onResume and
 * refreshed on every resume. onCreate builds one Handler and one non-cancelable ProgressDialog,
 * reused by the clear-cache flow, which deletes files and closes the dialog 300 ms later through
 * mCancelDialogIfShowing. Reload is throttled by the static timestamp
 * SalesforceDroidGapActivity.reloadTime, after which the screen finishes and a RELOAD_COMMAND
 * intent goes out through NotificationCenter.
 */
package com.solmetro.gdsf.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.file.File;
import com.solmetro.gd.file.GDFileSystem;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.engine.NotificationCenter;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;

public class SettingsActivity extends SettingsBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Codes compared with each row's getAction() in onItemClick; a code with no case there, such
     * as the default -1, makes a click do nothing.
     */
    public static final byte ACTION_OPEN_USER_SETTINGS = 1;
    public static final byte ACTION_ABOUT_THIS_APP     = 2;
    public static final byte ACTION_UPLOAD_LOGS        = 3;
    public static final byte ACTION_RELOAD             = 4;
    public static final byte ACTION_LICENSE            = 5;
    public static final byte ACTION_CLEAR_CACHE        = 6;
    public static final byte ACTION_CHANGE_PWD		   = 7;
    public static final byte ACTION_LOGOUT 			   = 8;

    /**
     * Action of the intent handed to NotificationCenter when a reload is accepted.
     */
    public static final String RELOAD_COMMAND = "RELOAD_COMMAND";
    
    public static final String SETTINGS_PREF = "settings_pref";
    public static final String IS_ENABLE_CACHE = "is_enable_cache";
    
    private static final Object TAG = SettingsActivity.class.getSimpleName();

    private ListView listView;

    private SettingsAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private Handler mHandler;
    private long reloadTime;
    
    /**
     * Checks isShowing first and catches any exception, so running it after the dialog has closed
     * or the activity has gone away does not throw.
     */
    private final Runnable mCancelDialogIfShowing = new Runnable() {
        public void run() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                }
            }
            catch (Exception e) {
            } 
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GdsfDroidGapActivityHelper.gdActivityInit(this);
        setActionBar(true);
        setTitle(R.string.settings);
        setContentView(R.layout.gdsf_settings);
        // Created on the UI thread, so the no-argument Handler binds to its looper and delayed
        // runnables run there.
        mHandler = new Handler();
        mProgressDialog = new ProgressDialog(this);
        // Back cannot dismiss it; only mCancelDialogIfShowing closes it.
        mProgressDialog.setCancelable(false);
        listView = (ListView) findViewById(R.id.settings_list);
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate does not build the adapter; the first resume does, and every later resume only
        // calls notifyDataSetChanged so the list redraws from the adapter's current rows.
        if (mAdapter == null)
        {
            mAdapter = new SettingsAdapter(this);

            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);
        }
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingListItem item = mAdapter.getSettingItem(position);

        AlertDialog.Builder alg = new AlertDialog.Builder(this);
        switch (item.getAction()) {
            case ACTION_ABOUT_THIS_APP:
                Utils.startActivity(this, new Intent(this, AboutActivity.class));
                break;

            case ACTION_UPLOAD_LOGS:
                Log.i(this, "Sending logs...");

                // Empty defaults keep the info log line well formed if the package lookup throws.
                String versionName = "";
                String versionCode = "";

                try {
                    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    int vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    versionCode = Integer.toString(vCode);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(this, e.getMessage());
                }
                Log.i(this, "Application info: Version = " + versionName + "; Code = " + versionCode);

                // The confirmation dialog is shown as soon as this call returns.
                GDFileSystem.uploadLogs();

                alg.setMessage(getString(R.string.gdsf_settings_about_support_message));
                alg.setCancelable(false);
                alg.setPositiveButton(getString(R.string.gdsf_ok), null);
                alg.show();
                break;

            case ACTION_RELOAD: {
                // Offline is checked first; either refusal shows a dialog and returns without
                // touching the timestamp.
                if (!Utils.isNetworkOnLine(this)) {
                    alg.setTitle(getString(R.string.gdsf_network_failure));
                    alg.setMessage(getString(R.string.gdsf_offline_detail));
                    alg.setCancelable(false);
                    alg.setPositiveButton(getString(R.string.gdsf_ok), null);
                    alg.show();
                    return;
                } else if ((System.currentTimeMillis() - SalesforceDroidGapActivity.reloadTime) < 1 * 60 * 1000) {
                    alg.setTitle(getString(R.string.gdsf_reload_not_possible));
                    alg.setMessage(getString(R.string.gdsf_not_allow_load_detail));
                    alg.setCancelable(false);
                    alg.setPositiveButton(getString(R.string.gdsf_ok), null);
                    alg.show();
                    return;
                }
                else {
                    // Stored before finishing, so a further reload within the next minute is
                    // refused.
                    SalesforceDroidGapActivity.reloadTime = System.currentTimeMillis();
                    // Finishes first, then passes 500 as the delay for sending RELOAD_COMMAND
                    // through NotificationCenter.
                    finish();
                    NotificationCenter.sharedInstance().sendDelay(new Intent(RELOAD_COMMAND),500);
                }
            }
            break;

            case ACTION_LICENSE:
                Utils.startActivity(this, new Intent(this, LicenseActivity.class));
                break;

            case ACTION_CLEAR_CACHE: {
                alg.setMessage(getString(R.string.gdsf_clearcache_detail));
                alg.setCancelable(false);
                alg.setPositiveButton(R.string.gdsf_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // Dialog shown, then the deletion runs inside this click callback on the
                        // UI thread, then the close is scheduled 300 ms later.
                        mProgressDialog.show();
                        mProgressDialog.setMessage(getString(R.string.settings_activity_clear_cache_progress_prompt));
                        clearCacheResource();
                        mHandler.postDelayed(mCancelDialogIfShowing, 300);
                    }
                });
                alg.setNegativeButton(R.string.cancel, null);
                alg.show();
                break;
            }
            case ACTION_CHANGE_PWD: {
            	try {
					// False from openChangePasswordUI shows a failure alert; GDNotAuthorizedError
					// is only logged.
					if (!GDAndroid.getInstance().openChangePasswordUI()) {
						alg.setMessage(getResources().getString(R.string.settings_change_password_failed_alert));
						alg.show();
					}
				} catch (GDNotAuthorizedError e) {
                    Log.e(TAG, e.toString());
				}
                break;
            }
            case ACTION_LOGOUT: {
            	
            	logoutAction();
            	break;
            }
        }
    }

    private void logoutAction() {
    	SalesforceSDKManager.getInstance().logout(this, true);
	}

	private void clearCacheResource() {
        final String resDir = "gdsfres/";
        File resGDDir = new File(resDir);
        // Java assertions are off unless enabled, so the isDirectory test below is what guards the
        // loop.
        assert resGDDir.isDirectory();
        // Only direct children are deleted; each result is logged, and a failed delete is neither
        // retried nor reported to the user.
        if (resGDDir.isDirectory() && resGDDir.listFiles() != null) {
            for (java.io.File child : resGDDir.listFiles()) {
                boolean flag = child.delete();
                Log.d(TAG, "delete file:" +  child.getName() + "==>" + (flag?"success":"failed"));
            }
        } else {
            // Reached when the path is not a directory or listing returns null.
            Log.i(TAG, "Folder is empty");
        }
    }
}
