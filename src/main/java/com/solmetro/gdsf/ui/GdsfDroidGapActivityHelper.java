/*
 * Connects a Cordova web view inside a Salesforce hybrid activity to app-specific handling of page
 * events, policies, dialogs and file downloads. A chrome client treats prefixed alert texts as
 * commands from page scripts, caches script bodies written to the console, and applies upload and
 * geolocation policy. An anonymous receiver for "loading_progress" broadcasts switches on a
 * loading status and shows progress, error dialogs, app choosers or file viewers; further
 * receivers handle download requests, policy changes and reloads. onCreate builds every receiver
 * and registers the progress receiver until onDestroy; onResumeStart registers four more that
 * onPause unregisters. Downloads run in an AsyncTask that records its state in a database and
 * hands the saved file to viewer apps, sharing the progress dialog, current task and app set with
 * the receivers.
 */
package com.solmetro.gdsf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.file.GDFileSystem;
import com.solmetro.gdsf.GDForSFGapViewClient;
import com.solmetro.gdsf.LoginServerChangedReceiver;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.db.DownloadRecordItem;
import com.solmetro.gdsf.db.DownloadfileDataSource;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.file.FileManager;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.model.App;
import com.solmetro.gdsf.network.GDHttpClientMaker;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.solmetro.gdsf.service.MainActicityMonitor;
import com.solmetro.gdsf.ui.fragment.CustomOpenDialogment;
import com.solmetro.gdsf.ui.fragment.IHandleDialogFragment;
import com.solmetro.gdsf.util.GeoLocationUtils;
import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.ClientManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceWebViewClientHelper;
import com.solmetro.salesforce1.Manifest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class GdsfDroidGapActivityHelper implements IDroidGapActivityHelper, IHandleDialogFragment {

	static final String TAG = "GdsfDroidGapActivityHelper";
	/**
	 * Time in ms of the last file view, or of an OpenFileExist request that carried no path; with
	 * backClicked it suppresses opening the same file again too soon.
	 */
	private long lastViewFileTime;
	/**
	 * Time in ms of the most recent back key event on the web view, written by the key listener in
	 * initWebView.
	 */
	private long backClicked;
	private int actualProgress;
	private long reloadTime;

	/**
	 * Chrome client for the web view: alert texts starting with "goodcrm", "homepage" or "curpos"
	 * act as commands, https console messages are consumed, and file upload and geolocation follow
	 * AppPolicyManager.
	 */
	public class JsHandleChromClient extends CordovaChromeClient {
		private final static int REQUEST_CHANGE_LOCATION_SETTING = 103151;

		private static final String TAG = "JsHandleChromClient";

		private String mCameraFilePath;

		/**
		 * Callback passed to the latest openFileChooser call.
		 */
		ValueCallback<Uri> mUploadMessage;

		public JsHandleChromClient(CordovaInterface ctx, CordovaWebView app) {
			super(ctx, app);
	
		}

		/**
		 * When policy allows upload, starts a system chooser for openable images; otherwise starts
		 * FakeFileBrowserActivity and shows a notice that cannot be cancelled. Both routes use
		 * FILECHOOSER_RESULTCODE, so the activity result always arrives under the same request
		 * code.
		 */
		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {

			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			if (AppPolicyManager.getInstance().isAllowUpload()) {
				// Same directory release that onStart, onPause and onDestroy perform, done here
				// before another activity takes the foreground.
				Utils.releaseAndRemoveDirectory();
				cordova.getActivity().startActivityForResult(Intent.createChooser(i,
						"File Browser"), FILECHOOSER_RESULTCODE);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						cordova.getActivity());
				builder.setTitle("Can not upload file")
						.setMessage("Your IT admin. has restricted to upload local files")
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
									}
								});
				builder.setCancelable(false);
				Utils.releaseAndRemoveDirectory();
				// The placeholder activity is started even though upload is refused, so the
				// chooser request still ends with an activity result.
				Intent fakeBrowser = new Intent(cordova.getActivity(), FakeFileBrowserActivity.class);
				cordova.getActivity().startActivityForResult(fakeBrowser, FILECHOOSER_RESULTCODE);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		/**
		 * Returning false leaves the web view's default before-unload handling in place.
		 */
		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			Log.d("JsHandleChromClient.onJsBeforeUnload", message);
			return false;
		}

		/**
		 * Every non-null alert is confirmed at once and never shown; its text is parsed as a
		 * command. Returning true also suppresses the dialog for a null message, whose result is
		 * then left unconfirmed.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			if (message != null) {
				Log.d("JsHandleChromClient.LogAlert", Log.obfuscatePath(message));
				result.confirm();
				if (message.startsWith("goodcrm")) {
					String trueUrl = message.substring(7);
					// Quoted because refreshUrl drops the first and last character, matching the
					// JSON string that evaluateJavascript delivers in refresh.
					refreshUrl("\"" + trueUrl + "\"");

				} else if (message.startsWith("homepage")) {
					_act.setWebAppLoaded(true);
				} else if (message.startsWith("curpos")) {
					// 6 is the length of "curpos"; the rest of the text is the page URL sent by
					// getCurrentUrl.
					Good4SFEngine.setCurWorkedUrl(message.substring(6));
				}

			}

			return true;

		}

		/**
		 * progressBarHor must have been set through setProgressBar before the first page loads;
		 * there is no null check.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d("JsHandleChromClient.onProgressChanged ", newProgress + "");
			progressBarHor.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			boolean b;
			if (consoleMessage.message().startsWith("https://")) {

				int index = consoleMessage.message().indexOf("_gdsfappjs");
				if (index != -1) {

					int strLength = consoleMessage.message().length();
					byte[] consoleBytes = consoleMessage.message().getBytes();
					// the marker's place in the bytes, not in the characters
					index = consoleMessage.message().substring(0, index).getBytes().length;
					String url = new String(consoleBytes, 0, index);

					// The same "gdsfres/" directory is emptied by clearCacheResource.
					String fileName = "gdsfres/" + Utils.md5Url(url);

					Log.i(TAG, "appJSUrl:" + Log.obfuscatePath(url));
					Log.i(TAG, "strLength:" + strLength);
					try {
						File tmpfile = new File(fileName);
						File dir = new File(tmpfile.getParent());

						// Writing goes ahead when the directory already exists or a single-level
						// mkdir succeeds; otherwise nothing is written and the message still
						// counts as consumed.
						if ((!dir.exists() && dir.mkdir())
								|| (dir.exists())) {

							FileOutputStream fos = new FileOutputStream(
									fileName);

							// The marker is 10 ASCII characters and therefore 10 bytes, so the
							// body starts at index + 10 and runs to the end of the array.
							fos.write(consoleBytes, index + "_gdsfappjs".length(),
									consoleBytes.length - index
											- "_gdsfappjs".length());
							fos.flush();
							fos.close();
							Log.i(TAG, "Cache appjs success!");
						}

					} catch (FileNotFoundException e) {
						// Write failures are only printed; the cache file may be missing or
						// partial afterwards.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				b = true;
			} else {
				b = super.onConsoleMessage(consoleMessage);
			}
			return b;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// With geolocation allowed, the origin is granted with retain false, so the grant is
			// not remembered and the next request prompts this method again. A GPS-off toast is
			// advisory only.
			if (AppPolicyManager.getInstance().getGeolocationEnabled()) {
				if (!GeoLocationUtils.isGPSEnabled(cordova.getActivity())) {
					Toast.makeText(
							cordova.getActivity(),
							"You can change your device settings to use GPS to improve location for accuracy.",
							Toast.LENGTH_LONG).show();
				}
				callback.invoke(origin, true, false);
			} else {
				// Denied before the dialog is built, so the page gets its answer whatever the user
				// does with the dialog.
				callback.invoke(origin, false, false);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						cordova.getActivity());
				builder.setTitle("Location");
				builder.setMessage(
						"This action is not allowed, contact your Good Admin.")
						.setCancelable(true)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
				AlertDialog dlg = builder.create();
				dlg.show();
			}
		}

	}

	/**
	 * Host activity: used as the context for dialogs and receivers and as the target of URL loads.
	 */
	private SalesforceDroidGapActivity _act;

	/**
	 * Must run before any page loads: the chrome client and the progress receiver use both bars
	 * without null checks.
	 */
	public void setProgressBar(ProgressBar progressBar,
			ProgressBar progressBarHor) {
		this.progressBar = progressBar;
		this.progressBarHor = progressBarHor;
	}

	public ProgressBar getProgressBar() {
		return this.progressBar;
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives statuses even while
	 * paused; handlers check isPaused where it matters.
	 */
	private BroadcastReceiver progressStatusReceiver;
	/**
	 * This receiver and the three below it are registered in onResumeStart and unregistered in
	 * onPause; the two sets of calls must stay paired.
	 */
	private BroadcastReceiver loginServerChangedReceiver;
	private DownloadBroadcastReceiver downloadBroadcastReceiver;
	private DlpChangeListener dlpChangeReceiver;
	private BroadcastReceiver reloadReceiver;
	private BroadcastReceiver scanFilesReceiver;
	public static final String SCAN_SFDC_FILES = "scan_sfdc_files";

	private ProgressBar progressBar;
	private ProgressBar progressBarHor;
	/**
	 * Script text from Utils.exportScript, read once in the constructor.
	 */
	private String replaceUrlInFeedItem;

	private boolean firstLoad = true;
	/**
	 * True until onCreate runs and again after onDestroy.
	 */
	private boolean isDestroyed = true;

	/**
	 * Last page URL reported with a ContentFinished status.
	 */
	private String startWebAppUrl = null;
	
	private Thread workerThread = null;

	/**
	 * One HTTP client shared by every DownloadTask this helper starts.
	 */
	HttpClient client = GDHttpClientMaker.getNewHttpClient(60000, 60000);
	/**
	 * Path of the last file handed to a viewer; starts empty and is compared with incoming paths
	 * in the OpenFileExist case.
	 */
	private String lastDownloadPath = "";
	/**
	 * Gate for tryToDownload; the download receiver resets it to false.
	 */
	private boolean needDownload = false;

	/**
	 * Hosts reported by CONTENT_HOST statuses, added on the main thread while DownloadTask
	 * iterates on a background thread; this set's iterator is weakly consistent and never throws
	 * ConcurrentModificationException.
	 */
	private ConcurrentSkipListSet<String> contentHosts = new ConcurrentSkipListSet<String>();

	/**
	 * Handles download requests: finds viewer apps, checks the database for a download already
	 * running, checks the network, then shows the progress dialog and starts a DownloadTask for
	 * the URL.
	 */
	public class DownloadBroadcastReceiver extends BroadcastReceiver {

		private static final String TAG = "DownloadBroadcastReceiver";

		private Activity curActivity;

		public DownloadBroadcastReceiver(Activity currentActivity) {
			curActivity = currentActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Receiver a download request...");
			// The intent must carry extras with a "url" entry.
			final String url = intent.getExtras().getString("url");
			final String sfdcId = DownloadRecordItem.getSfdcIDbyUrl(url);
			// Stored in the outer field, so tryToDownload later reuses the apps found here.
			apps = Good4SFEngine.getGDTransferFileProvider(
					curActivity, null);
			if (apps == null || apps.size() == 0) {
				showWarningDialog(
						"Will not download file",
						GdsfDroidGapActivityHelper.this._act.getString(R.string.gdsf_no_gd_editor_found),
						false);
				// Only drops the reference; a task already running is not cancelled here.
				curDownloadTask = null;
			} else {
				DownloadfileDataSource db = new DownloadfileDataSource(
						SalesforceSDKManager.getInstance().getAppContext());
				db.open();
				DownloadRecordItem rec = db.getRecordBySfdcId(sfdcId);
				db.close();

				// A record with status 1 and a positive create time counts as running.
				// DownloadTask writes status 1 when it starts but sets the create time only after
				// a response arrives, so a record still connecting does not block a new request;
				// status 0 (done) and 9 (failed) never block.
				if (rec != null && rec.getStatus()==1 && rec.getCreateTime()>0) {
					Log.i(TAG, "It's already in downloading.");
				} else {
					if (!Utils.isNetworkConnected(SalesforceSDKManager
								.getInstance().getAppContext())) {
						Toast.makeText(
								SalesforceSDKManager.getInstance()
										.getAppContext(),
								"Network is not available.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								SalesforceSDKManager.getInstance()
										.getAppContext(),
								"Will download file...", Toast.LENGTH_LONG).show();
						Log.i(TAG, "Need download the new file...");
						
							showDownloadProgress();
							needDownload = false;
							Log.i(TAG,
									"Higher thant KitKat,download directly");
							// Any unfinished task is cancelled before being replaced; cancel(true)
							// leads to onCancelled, which aborts its HTTP request.
							if (curDownloadTask != null
									&& curDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
								curDownloadTask.cancel(true);
							}
							curDownloadTask = new DownloadTask(this.curActivity,apps);
							// doInBackground reads four parameters, so four entries are passed;
							// null disposition and MIME type make the task read both from the
							// response headers.
							curDownloadTask.execute(url, null, null, null);
						}
					}
				}
			}

		/**
		 * A new dialog is built only when mDialog is null; the dismiss listener and
		 * closeProgressDialog reset it, so the next download builds a fresh one. Cancel cancels
		 * the current task, and DownloadTask writes progress into the same dialog.
		 */
		private void showDownloadProgress() {
			if (mDialog == null) {
				mDialog = new ProgressDialog(_act);
				mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDialog.setMessage("Downloading...");
				mDialog.setIndeterminate(false);
				mDialog.setCancelable(false);
				mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (curDownloadTask != null
										&& curDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
									curDownloadTask.cancel(true);
									curDownloadTask = null;
								}
							}
						});
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mDialog = null;
					}
				});
				mDialog.show();
			}
			mDialog.show();
		}
	}

	/**
	 * Stores the activity and view; the view can be replaced later through setAppView or
	 * makeCordovaWebViewClient.
	 */
	public GdsfDroidGapActivityHelper(SalesforceDroidGapActivity act,
			CordovaWebView webView) {
		this._act = act;
		appView = webView;
		replaceUrlInFeedItem = Utils.exportScript();

	}

	/**
	 * Takes the web view, installs its listeners and returns the web view
	 * client used for it.
	 */
	@Override
	public CordovaWebViewClient makeCordovaWebViewClient(
			CordovaWebView webView) {
		setAppView(webView);

		// initWebView uses dlpChangeReceiver, which onCreate creates, so onCreate must run before
		// this method.
		initWebView();
		return new GDForSFGapViewClient(_act,appView);
	}

	@Override
	public CordovaChromeClient makeCordovaChromeClient() {
		// Each call returns a new chrome client bound to the current activity and view.
		return new JsHandleChromClient(_act,appView);
	}

	/**
	 * Launches the app's launch action and finishes this activity unless it is already finishing.
	 */
	private void restartActivity() {

		Intent newIntent = new Intent(
				"com.solmetro.salesforce1.launch");
		Utils.startActivity(_act, newIntent);
		if (!_act.isFinishing())
			_act.finish();
	}
	
	/**
	 * Same relaunch as restartActivity, with the URL carried in a "failingUrl" extra.
	 */
	private void restartWithUrl(String url) {
		Intent newIntent = new Intent(
				"com.solmetro.salesforce1.launch");
		Bundle b=new Bundle();
		b.putString("failingUrl", url);
		newIntent.putExtras(b);
		Utils.startActivity(_act, newIntent);
		if (!_act.isFinishing())
			_act.finish();
	}

	/**
	 * Builds all receivers but registers only the progress receiver; the rest are registered in
	 * onResumeStart. Also starts MainActicityMonitor, which onDestroy stops.
	 */
	@Override
	public void onCreate() {

		loginServerChangedReceiver = new LoginServerChangedReceiver(
				_act);
		downloadBroadcastReceiver = new DownloadBroadcastReceiver(
				_act);
		dlpChangeReceiver=new DlpChangeListener(appView);
		
		scanFilesReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.i("ScanFilesReceiver", "onReceive");
				FileManager.scanFiles(_act.getClient());
			}

		};
		reloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				refresh(true);
			}

		};
		Utils.setScreenMode(_act);
		progressStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.d("Url loading progress", intent
						.getSerializableExtra("key_load_status").toString());

				// The status comes from the "key_load_status" extra; without it the log call above
				// already fails on toString.
				switch ((GDForSFGapViewClient.LoadingStatus) intent
						.getSerializableExtra("key_load_status")) {
				case PageStarted:
					// The spinner appears only while the web app has not yet loaded, the activity
					// is in front and not finishing.
					if (!_act.isWebAppLoaded()
							&& !isPaused && !_act.isFinishing()) {
						Log.i(TAG, "PageStarted: loading webApp");
						progressBar.setVisibility(View.VISIBLE);
					}
					break;
				case ContentFinished:
					startWebAppUrl = intent
							.getStringExtra("key_page_url");
					break;
				case WebAppLoaded:
					Log.i(TAG, "WebAppLoaded: webApp loaded");
					_act.setWebAppLoaded(true);
					// Both bars hide 8000 ms after WebAppLoaded. The TimerTask runs on the timer's
					// own thread, so the view change is posted to the UI thread; a new Timer is
					// created for each such status.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {

							_act.runOnUiThread(new Runnable() {

								@Override
								public void run() {

									Log.i(TAG,
											"WebAppLoaded: disable progress...");
									Log.i(TAG, "Performance_test_End");
									progressBar.setVisibility(View.INVISIBLE);
									progressBarHor
											.setVisibility(View.INVISIBLE);
								}
							});
						}
					};
					Timer timer = new Timer();
					timer.schedule(task, 8000L);

					break;
				case PrepareDownload:
					showDownloadDialog(intent);
					break;
				case ToDownLoad:
					tryToDownload(intent);
					break;
				case RestartActivity:
					restartActivity();
					break;
				// Loads the URL from "key_page_url" in the activity.
				case LoadPage:
					String appUrl = intent
							.getStringExtra("key_page_url");
					Log.d("LoadPage", appUrl);
					_act.loadUrl(appUrl);
					break;
				case ReloadPage:
					refresh(true);
					break;
				case LoadErrorPage:
					handleLoadErrorPage(intent);
					break;
				case AppChooser:
					showCustomChooser(intent);
					break;
				case SendEmail:
					showEmailChooser(intent);
					break;
				case WarningDialog:
					showWarningDialog(intent);
					break;
				case OpenFileExist:
					Bundle bundle = intent.getBundleExtra("key_extra_bundle");
					String filePath = bundle.getString("filePath");
					String displayName = bundle.getString("display_name");
					if (filePath == null) {
						// no file yet: only remember the time
						lastViewFileTime = System.currentTimeMillis();
						return;
					}

					// the same file requested again shortly after the last view
					// or a back press is not opened again
					if (((System.currentTimeMillis() - lastViewFileTime < 4500L)
							|| ((System.currentTimeMillis()-backClicked) < 2000L))
							&& lastDownloadPath.equals(filePath)) {
						// Example: the same path viewed at t and requested again at t+3000 ms
						// gives 3000 < 4500, so it is dropped; the time is also reset to now, so
						// requests every 3 s keep being dropped.
						lastViewFileTime = System.currentTimeMillis();
						lastDownloadPath = filePath;
						return;
					}

					// Only requests with a display name refresh the view time.
					if (displayName != null) {
						lastViewFileTime = System.currentTimeMillis();
					}
					lastDownloadPath = filePath;
					Set<App> apps = Good4SFEngine
							.getGDTransferFileProvider(_act,
									null);
					if (apps.isEmpty()) {
						showWarningDialog(
								"Will not download file",
								_act.getString(R.string.gdsf_no_gd_editor_found),
								false);
						
					} else {
						Toast.makeText(
								SalesforceSDKManager.getInstance()
										.getAppContext(),
								"Will transfer file:" + displayName,
								Toast.LENGTH_SHORT).show();
						// Every viewer app receives the local path before viewFile runs.
						for (App app : apps)
							app.localPath = filePath;
						Good4SFEngine.viewFile(_act, filePath, apps);
					}

					break;
				// Adds the reported host and, when it contains "--", also the part after the first
				// "--": "a--b.host" adds both "a--b.host" and "b.host".
				case CONTENT_HOST:
					Log.i("GdsfDroidGapActivityHelper", "Get content host:"
							+ Log.obfuscateFileName(intent.getStringExtra("key_page_url")));
					String contentHostStr = intent.getStringExtra("key_page_url");
					GdsfDroidGapActivityHelper.this.contentHosts.add(contentHostStr);
					if(contentHostStr.contains("--")){
						int index=contentHostStr.indexOf("--");
						GdsfDroidGapActivityHelper.this.contentHosts.add(contentHostStr.substring(index+2));
					}
					
					break;
				case CONTENT_INJECTION:
					Log.i("GdsfDroidGapActivityHelper",
							"receive CONTENT_INJECTION");
					tryHandleUrlInFeedItem(0);
					break;
				// While paused, only marks the web app as not loaded and returns early, skipping
				// the break; when in front, the page is reloaded.
				case WEBPAGE_FROZEN:
					if (isPaused) {
						_act.setWebAppLoaded(false);
						return;
					}
					refresh(true);
					break;
				case WebAppFinished:
					progressBar.setVisibility(View.INVISIBLE);
					progressBarHor.setVisibility(View.INVISIBLE);
					Log.i(TAG, "Performance_test_End");
					break;

				default:
				}
			}

		};
		// Marks the helper as live; onDestroy sets it back to true.
		isDestroyed = false;
		_act.startService(new Intent(
				_act, MainActicityMonitor.class));
		// Listens for the "loading_progress" action sent within the app.
		registerInternalReceiver(progressStatusReceiver, "loading_progress");

	}

	/** Only broadcasts of this app (or one signed like it) reach the receiver, on every API level. */
	private void registerInternalReceiver(BroadcastReceiver receiver, String action) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			_act.registerReceiver(receiver, new IntentFilter(action),
					Manifest.permission.INTERNAL_BROADCAST, null, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older releases have no flags overload, so the permission argument is the only limit
			// on senders.
			_act.registerReceiver(receiver, new IntentFilter(action),
					Manifest.permission.INTERNAL_BROADCAST, null);
		}
	}

	/**
	 * Starts a download only when needDownload is true, using URL, disposition, MIME type and
	 * length from the bundle. A missing length reads as 0 from getLong.
	 */
	private void tryToDownload(Intent intent) {
		Bundle bundle = intent.getBundleExtra("key_extra_bundle");
		Log.i(TAG, "tryToDownload from webview onDownloadStart...");
		if (needDownload) {
			String url = bundle.getString("url");
			final String contentDisposition = bundle
					.getString("contentDisposition");
			final String mimetype = bundle.getString("mimetype");
			final Long contentLength = bundle.getLong("contentLength");

			if (curDownloadTask != null
					&& curDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				curDownloadTask.cancel(true);
			}
			// Reuses the apps set by the last DownloadBroadcastReceiver run.
			curDownloadTask = new DownloadTask(this._act,apps);
			curDownloadTask.execute(url, contentDisposition, mimetype,
					contentLength.toString());
		}

	}

	/**
	 * Wraps the parcelled "intent" from the bundle in a system chooser titled "Send email".
	 */
	private void showEmailChooser(Intent intent) {
		Bundle bundle = intent.getBundleExtra("key_extra_bundle");
		Intent it = bundle.getParcelable("intent");
		Intent i = Intent.createChooser(it, "Send email");
		Utils.startActivity(_act, i);
	}

	private void showDownloadDialog(Intent intent) {

	}

	/**
	 * Dropped while paused; title, message and cancelable come from the bundle.
	 */
	private void showWarningDialog(Intent intent) {
		if (!isPaused) {
			Bundle bundle = intent.getBundleExtra("key_extra_bundle");
			String title = bundle.getString("title");
			String message = bundle.getString("message");
			boolean cancelable = bundle.getBoolean("cancelable");
			showWarningDialog(title, message, cancelable);
		}

	}

	/**
	 * A null title or message is left off the dialog; OK only closes it.
	 */
	private void showWarningDialog(String title, String message,
			boolean cancelable) {

		AlertDialog.Builder builder = new AlertDialog.Builder(_act);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {

			builder.setMessage(message);
		}
		builder.setCancelable(cancelable);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Lists activities that handle the parcelled intent, restricted to default-category matches.
	 * For map requests only packages whose names contain one of three fixed fragments remain. With
	 * no match and the activity in front, a warning is shown; otherwise the custom chooser dialog
	 * opens, even with an empty list while paused.
	 */
	public void showCustomChooser(Intent customIntent) {
		Bundle bundle = customIntent.getBundleExtra("key_extra_bundle");
		Intent intent = bundle.getParcelable("intent");

		Log.i("GdsfDroidGapActivityHelper", "Show customer intent chooser for:"
				+ intent.getAction());

		List<ResolveInfo> launchables = _act.getPackageManager()
				.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER
						| PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> launchablesForMap = new ArrayList<ResolveInfo>();
		if (bundle.getBoolean("isMap")) {
			for (ResolveInfo resolveInfo : launchables) {
				if (resolveInfo.activityInfo.packageName.contains("map")
						|| resolveInfo.activityInfo.packageName
								.contains("earth")
						|| resolveInfo.activityInfo.packageName.contains("gdgma"))
					launchablesForMap.add(resolveInfo);
			}
		}

		if (bundle.getBoolean("isMap"))
			launchables = launchablesForMap;

		if (launchables.size() == 0 && !isPaused) {
			Log.w(this, "No aviable apps find for this content."
					+ intent.getAction());
			AlertDialog.Builder builder = new AlertDialog.Builder(_act);
			builder.setTitle("Warning")
					.setMessage("No available apps found for the request!")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {

								}
							});
			AlertDialog alert = builder.create();

			alert.show();
			return;
		}
		CustomOpenDialogment addDialog = new CustomOpenDialogment(launchables,
				intent);
		addDialog.show(_act);
	}

	/**
	 * Static, so all helper instances share it; true until the first onResumeStart and set again
	 * by onPause.
	 */
	private static boolean isPaused = true;

	/**
	 * Reloads the page the view currently shows. From KitKat on, evaluateJavascript returns the
	 * URL as a quoted JSON string; older versions send an alert prefixed "goodcrm", which
	 * onJsAlert quotes the same way, so both paths reach refreshUrl.
	 */
	public void refresh(boolean showToast) {

		Log.i(TAG, "Refresh...");
		if (appView != null) {
			if (showToast)
				Toast.makeText(_act, R.string.gdsf_has_reloaded,
						Toast.LENGTH_LONG).show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				appView.stopLoading();
				appView.evaluateJavascript(
						"(function(){return document.location.href;})();",
						new ValueCallback<String>() {

							@Override
							public void onReceiveValue(String value) {
								refreshUrl(value);

							}
						});
			} else {
				appView.loadUrl("javascript:alert(\"goodcrm\" + document.location.href);");
			}
		}
	}

	/**
	 * Ignored while paused. The web view is stopped and hidden behind the cover layout each time,
	 * but the dialog appears only when networkShowingCount is 0; showing it raises the count and
	 * Retry lowers it again, so only one error dialog is open at a time.
	 */
	public void handleLoadErrorPage(Intent intent) {
		if (isPaused)
			return;
		Bundle bundle = intent.getBundleExtra("key_extra_bundle");
		int errorCode = bundle.getInt("errorCode");
		final String targetUrl=bundle.getString("failingUrl");
		AlertDialog.Builder alg;
		alg = new AlertDialog.Builder(_act);

		alg.setCancelable(false);
		alg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				networkShowingCount--;
				restartWithUrl(targetUrl);

			}

		});

		_act.coverLayout.setVisibility(View.VISIBLE);
		appView.stopLoading();
		appView.setVisibility(View.INVISIBLE);

		alg.setTitle("Network error");
		String networkError = _act
				.getString(R.string.gdsf_network_issue_detail);
		// The resource string is a format that receives the text for the error code.
		alg.setMessage(String.format(networkError,
				Utils.getErrorCodeString(errorCode)));
		if(networkShowingCount==0){
			alg.show();
			networkShowingCount++;
		}
		
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		Utils.releaseAndRemoveDirectory();
	}

	/**
	 * isPaused is cleared first so the deferred fragment at the end opens instead of being
	 * deferred again. The four receivers registered here must match the four unregisterReceiver
	 * calls in onPause; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onResumeStart(RestClient client) {

		// Enable / disable copy/paste every time the application resumes.
		isPaused = false;
		Utils.lockDataDirectory();
		AppPolicyManager.getInstance().activityResumed(
				_act);

		// Applies the current copy-paste policy on every resume.
		GdsfDroidGapActivityHelper
				.enableLongClickWebView(appView, AppPolicyManager
						.getInstance().isAllowCopyPaste());
		registerInternalReceiver(loginServerChangedReceiver, AppPolicyManager.INTENT_SERVER_CHANGE);
		registerInternalReceiver(downloadBroadcastReceiver, GDForSFGapViewClient.DOWNLOAD_FILE_TASK);
		registerInternalReceiver(dlpChangeReceiver, AppPolicyManager.INTENT_DLP_CHANGE);

		registerInternalReceiver(reloadReceiver, SettingsActivity.RELOAD_COMMAND);

		// Hides the spinner left from a load that finished while paused.
		if (_act.isWebAppLoaded())
			progressBar.setVisibility(View.INVISIBLE);

		if (mDialogFragment != null) {
			Log.d(this, "Opening deferred dialog fragment");
			openDialogFragment(mDialogFragment, mDialogFragmentTag);
		}

	}

	/**
	 * Pauses the engine and policy tracking and unregisters the four receivers from onResumeStart;
	 * the progress receiver stays registered.
	 */
	@Override
	public void onPause() {
		isPaused = true;

		Good4SFEngine.setMainActivityStatus(Good4SFEngine.ActivityStatus.PAUSED);
		Utils.releaseAndRemoveDirectory();
		AppPolicyManager.getInstance().activityPaused();
		_act.unregisterReceiver(loginServerChangedReceiver);
		_act.unregisterReceiver(downloadBroadcastReceiver);
		_act.unregisterReceiver(dlpChangeReceiver);
		_act.unregisterReceiver(reloadReceiver);

	}

	/**
	 * Counterpart of onCreate: unregisters the progress receiver, clears all cookies and stops
	 * MainActicityMonitor.
	 */
	@Override
	public void onDestroy() {

		_act.unregisterReceiver(progressStatusReceiver);
		Good4SFEngine.setMainActivityStatus(Good4SFEngine.ActivityStatus.DESTROYED);

		isDestroyed = true;

		SalesforceSDKManager.getInstance().removeAllCookies();

		// Points the push notification receiver at the application context.
		SalesforceSDKManager.getInstance().getPushNotificationReceiver()
				.set_ctx(SalesforceSDKManager.getInstance().getAppContext());

		Utils.releaseAndRemoveDirectory();
		_act
				.stopService(new Intent(_act,
						MainActicityMonitor.class));

	}

	private void refreshUrl(String value) {

		Log.d(TAG, value);
		String s = value.substring(1, value.length() - 1);
		Uri uri = Uri.parse(s);
		if (s.startsWith("https://")
				&& (uri.getPath() == null || !uri.getPath().endsWith(
						"saml/authn-request.jsp"))) {
			_act.loadUrl(s);
		} else {

			if (SalesforceWebViewClientHelper.getAppHomeUrl(_act
					.getApplicationContext()) != null) {
				_act.loadUrl(SalesforceWebViewClientHelper
						.getAppHomeUrl(_act.getApplicationContext()));
			}

		}

	}

	public static void gdActivityInit(Activity act) {
		GDAndroid.getInstance().activityInit(act);
	}

	private CordovaWebView appView;

	@Override
	public void setAppView(CordovaWebView webView) {

		this.appView = webView;
	}

	/**
	 * Builds a client manager from the SDK manager's account type, login options and
	 * token-revocation logout setting.
	 */
	public static ClientManager buildClientManager(SalesforceDroidGapActivity act) {
		return new ClientManager(act, SalesforceSDKManager.getInstance()
				.getAccountType(), SalesforceSDKManager.getInstance()
				.getLoginOptions(), SalesforceSDKManager.getInstance()
				.shouldLogoutWhenTokenRevoked());
	}

	/**
	 * Handles the debug menu items 2 to 8 built by makeMenu. Only item 2, with the web app loaded,
	 * returns true; every other item returns false even when it did something.
	 */
	@Override
	public boolean onMunuItemSelected(MenuItem item, final Activity salesforceDroidGapActivity) {
		// Only debug
		boolean b = true;
		if (item.getItemId() == 2 && _act.isWebAppLoaded()) {
			refresh(true);

		} else {
			b = false;
		}

		if (item.getItemId() == 3) {

			// Logs version name and code before the log upload so they appear in the uploaded
			// logs.
			Log.i(salesforceDroidGapActivity, "Sending logs...");
			String versionName = "";
			String versionCode = "";
			try {
				versionName = salesforceDroidGapActivity.getPackageManager()
						.getPackageInfo(salesforceDroidGapActivity.getPackageName(), 0).versionName;
				int vCode = salesforceDroidGapActivity.getPackageManager()
						.getPackageInfo(salesforceDroidGapActivity.getPackageName(), 0).versionCode;
				versionCode = Integer.toString(vCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(salesforceDroidGapActivity, e.getMessage());
			}
			Log.i(salesforceDroidGapActivity, "Application info: Version = " + versionName
					+ "; Code = " + versionCode);

			GDFileSystem.uploadLogs();
			Utils.showToastMessageLong(R.string.gdsf_settings_about_support_message);
		}

		// Items 4 and 5 step forward and back in the view's history when possible.
		if (item.getItemId() == 4) {

			if (appView != null) {
				if (appView.canGoForward())
					appView.goForward();
			}
		}

		if (item.getItemId() == 5) {

			if (appView != null) {
				if (appView.canGoBack())
					appView.goBack();
			}
		}

		if (item.getItemId() == 6) {

			if (isHomePage()) {
				 
				 
			} 
		}
		
		// Lists the login host, four policy flags and two current URLs in a dialog; choosing an
		// entry does nothing.
		if(item.getItemId()==7){
			AlertDialog.Builder builderSingle = new AlertDialog.Builder(
	                _act);
	        builderSingle.setIcon(R.drawable.good_logo);
	        
	        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
	                _act,
	                android.R.layout.select_dialog_singlechoice);
	        arrayAdapter.add(AppPolicyManager.getInstance().getLoginHost());
	        arrayAdapter.add("isAllowBrowserLink:"+AppPolicyManager.getInstance().isAllowBrowserLink());
	        arrayAdapter.add("isAllowCopyPaste:"+AppPolicyManager.getInstance().isAllowCopyPaste());
	        arrayAdapter.add("OpenMap:"+AppPolicyManager.getInstance().isAllowOpenMap());
	        arrayAdapter.add("PN:"+AppPolicyManager.getInstance().isEnableNotification());
	        arrayAdapter.add("CU:"+(appView==null?"null":appView.getUrl()));
	        arrayAdapter.add("CU2:"+Good4SFEngine.getCurWorkedUrl());
	        builderSingle.setNegativeButton("cancel",
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {

	                        dialog.dismiss();
	                    }
	                });

	        builderSingle.setAdapter(arrayAdapter,
	                new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {

	                    }
	                });
	        builderSingle.show();
		
		}
		if(item.getItemId()==8){
			clearCacheResource();
		}

		return b;
	}
	
	/**
	 * Deletes the direct children of "gdsfres/", where onConsoleMessage caches script bodies. The
	 * assert does nothing unless assertions are enabled, so the explicit check below handles the
	 * missing-folder case; a non-empty subdirectory fails to delete and is logged as failed.
	 */
	private void clearCacheResource() {

		String resDir = "gdsfres/";
		File resGDDir = new File(resDir);
		assert resGDDir.isDirectory();
		if (!resGDDir.isDirectory() || resGDDir.listFiles() == null) {
			Log.i("GdsfDroidGapActivityHelper", "Folder is empty");
			return;
		}

		for (java.io.File child : resGDDir.listFiles()) {
			boolean flag = child.delete();
			Log.d("GdsfDroidGapActivityHelper", "delete file:" + child.getName()
					+ "==>" + (flag ? "success" : "failed"));
		}
	}

	/**
	 * Adds debug items only for a debuggable build with Log.isDevTest(); returns true in both
	 * cases, so the menu is allowed to show even when empty.
	 */
	@Override
	public boolean makeMenu(Menu menu, ContextWrapper contextWrapper) {
		if ((contextWrapper.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && Log.isDevTest()) {
			
			menu.add(0, 2, 0, R.string.gdsf_refresh_page);
			menu.add(1, 3, 0, R.string.gdsf_send_log);
			menu.add(2, 4, 0, "forward");
			menu.add(3, 5, 0, "backward");
			menu.add(4, 6, 0, "isFirstPage");
			menu.add(5, 7, 0, "env");
			menu.add(6, 8, 0, "clearCache");
			return true;
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Shows the network error path with error code -2 and no failing URL, so Retry relaunches with
	 * a null "failingUrl".
	 */
	public void loadErrorPage() {
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("errorCode", -2);
		i.putExtra("key_extra_bundle", b);
		handleLoadErrorPage(i);
	}


	protected String mDialogFragmentTag;
	protected DialogFragment mDialogFragment;
	Timer invalidateTimer=new Timer();
	/**
	 * Number of network error dialogs currently open; see handleLoadErrorPage.
	 */
	private int networkShowingCount;
	/**
	 * While paused, only the latest fragment and tag are kept and onResumeStart opens them;
	 * otherwise the fragment is shown at once and any deferred one is cleared.
	 */
	@Override
	public void openDialogFragment(DialogFragment dialogFragment,
			String dialogFragmentTag) {
		if (isPaused) {
			Log.d(this, "Deferring open dialog fragment");
			mDialogFragment = dialogFragment;
			mDialogFragmentTag = dialogFragmentTag;
		} else {
			dialogFragment.show(_act.getFragmentManager(),
					dialogFragmentTag);
			mDialogFragment = null;
			mDialogFragmentTag = null;
		}
	}

	/**
	 * Installs touch, key and click listeners on appView and enables contents debugging for
	 * debuggable builds from KitKat on. Needs dlpChangeReceiver from onCreate.
	 */
	@SuppressLint("NewApi")
	public void initWebView() {

		dlpChangeReceiver.setWebView(appView);
		appView.setOnTouchListener(new View.OnTouchListener() {
			// Per-listener state: position of the previous event, whether the touch moved, and
			// time of the last accepted tap.
			private float originx = 0, originy = 0;
			private boolean hasMoved = false;
			private long lastHitTime = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean b = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hasMoved = false;
					originx = event.getX();
					originy = event.getY();
					
				} else if (event.getAction() == MotionEvent.ACTION_UP && !hasMoved) {

					hasMoved = false;
					// taps closer together than 800 ms are ignored
					if (System.currentTimeMillis() - this.lastHitTime < 800L) {
						this.lastHitTime = System.currentTimeMillis();
						Log.i(TAG, "It's double click,ignore it");
						return true;
					}

					// The accepted tap time is also passed to the engine.
					this.lastHitTime = System.currentTimeMillis();
					Good4SFEngine.setLastClickTime(this.lastHitTime);
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Log.d("GdsfDroidGapActivityHelper","Will inject codes");
					}

					tryHandleUrlInFeedItem(0);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Distance is measured from the previous event, not from the DOWN point, and
					// any single step over 2 px marks a move. Example: steps of 1.5 px never set
					// hasMoved, however far they add up.
					float deltax = event.getX() - originx;
					originx = event.getX();

					float deltay = event.getY() - originy;
					originy = event.getY();

					if (Math.sqrt(deltax * deltax + deltay
							* deltay) > 2.0F)
						hasMoved = true;
				}
				// Returns false so the web view still handles every touch itself.
				return b;
			}

		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (_act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			appView.setWebContentsDebuggingEnabled(true);
		}
		appView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean b = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Set for each back key event, down and up, and read in the OpenFileExist
					// case.
					backClicked = System.currentTimeMillis();
				}
				
				Log.d("GdsfDroidGapActivityHelper",
						"keyDown on keyCode:" + keyCode + "withEvent: "
								+ event.toString() + "with Event count:"
								+ event.getRepeatCount());
				// At the start of history the back key is consumed; the dialog is built only on
				// ACTION_DOWN so the matching UP does not open a second one. Yes moves the task to
				// the back instead of finishing the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& appView.startOfHistory()) {
					b = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						AlertDialog.Builder alg;
						alg = new AlertDialog.Builder(_act);
						alg.setMessage("Do you want to leave the application?");
						alg.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										_act.moveTaskToBack(true);

									}

								});
						alg.setNegativeButton("Cancel", null);
						alg.setCancelable(false);
						alg.show();
					}

				}

				return b;
			}

		});
		appView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the page for its URL through a "curpos" alert, which onJsAlert stores in
				// the engine.
				getCurrentUrl();
			}

		});
	}

	private void getCurrentUrl() {
		appView.loadUrl("javascript:alert(\"curpos\" + document.location.href);");
	}

	
	/**
	 * Runs a page check on the UI thread that looks for a feed search box; a match marks the web
	 * app loaded through the callback or, below KitKat, through the "homepage" alert handled in
	 * onJsAlert.
	 */
	private boolean isHomePage() {
		boolean b = false;
		if (appView != null) {
			final boolean[] found = { false };

			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						appView.evaluateJavascript("(function(){seaitem=document.getElementsByClassName(\"inputTextArea listSearch uiInput uiInputText\");"
										+ "if(seaitem!=null && seaitem.length>=1 && seaitem.item(0).getAttribute(\"placeholder\")==\"Search this feed\"){return \"1\";}else return \"0\";})();",
								new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String val) {
										if (val.equals("\"1\"")) {
											found[0] = true;
											_act.setWebAppLoaded(true);
										}
									}
								});
					} else {
						appView.loadUrl("javascript:"
								+ "seaitem=document.getElementsByClassName(\"inputTextArea listSearch uiInput uiInputText\");"
								+ "if(seaitem!=null && seaitem.length>=1 && seaitem.item(0).getAttribute(\"placeholder\")==\"Search this feed\")"
								+ "alert(\"homepage\") ");
					}

				}
			};
			_act.runOnUiThread(runnable);
			b=found[0];
		}
		return b;
	}

	
	/**
	 * On UI thread, invalidates the web view on devices whose smallest width is at least 600 dp.
	 */
	class InvalidateViewTask extends TimerTask {

		@Override
		public void run() {
			_act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (_act
							.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
						if (appView != null) {
							Log.d("TimerTask invalidate:", "start...");
							appView.invalidate();
							Log.d("TimerTask invalidate:", "end");
						}

					}
				}
			});
		}

	}

	
	private void tryHandleUrlInFeedItem(int timeWait) {
		
	
	}
	
	/**
	 * Returns true when the stored record for sfdcId has status 0; a record must exist.
	 */
	private boolean needDownload(final String sfdcId) {

		final DownloadfileDataSource db = new DownloadfileDataSource(SalesforceSDKManager
				.getInstance().getAppContext());
		db.open();
		DownloadRecordItem rec = db.getRecordBySfdcId(sfdcId);
		db.close();
		return rec.getStatus() == 0;
	}

	private String generateGDFilePath(String sfdcId, String fileName) {
		// Example: sfdcId "x1" and fileName "a.pdf" give "x1/a.pdf".
		return sfdcId + "/" + fileName;
	}

	/**
	 * Progress dialog shared by showDownloadProgress and DownloadTask; null whenever no dialog is
	 * open.
	 */
	private ProgressDialog mDialog;

	/**
	 * Viewer apps found by the last download request; reused by tryToDownload.
	 */
	private Set<App> apps;

	/**
	 * Task currently downloading, if any; replaced and cancelled by new requests and by the
	 * dialog's Cancel button.
	 */
	private DownloadTask curDownloadTask;

	/**
	 * With copy-paste disallowed, long clicks are consumed and the view is not long-clickable;
	 * with it allowed, long clicks pass through to the web view.
	 */
	public static void enableLongClickWebView(WebView appView,
			final boolean copyPasteAble) {
		if (appView != null) {
			Log.i(TAG, "enableLongClickWebView:" + copyPasteAble);
			appView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					return !copyPasteAble;

				}
			});

			appView.setLongClickable(copyPasteAble);
		}
	}

	/**
	 * Result is the saved file path as a String on success, or the last Exception after up to four
	 * attempts, or null when cancelled after connecting.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Object> {
		/**
		 * download task, include three tasks: 1. download 2. write the file 3.
		 * open it
		 */

		static final String TAG = "DownloadFileTask";
		private String _url;
		private String _contentDisposition;
		private String _mimeType;
		private String _contentLength;
		private String _filePath;
		/**
		 * Request in flight; onCancelled aborts it.
		 */
		HttpGet get;
		private PowerManager.WakeLock mWakeLock;
		private Context context;
		/**
		 * Cleared by onCancelled; checked after the connection is made and before each chunk is
		 * written.
		 */
		private boolean running = true;
		Set<App> apps;

		/**
		 * Database row for this download, updated through start, success or failure.
		 */
		private DownloadRecordItem item;

		public DownloadTask(Context context, Set<App> apps) {
			this.context = context;
			this.apps = apps;
			item = new DownloadRecordItem();
		}

		/**
		 * Dismissal errors are swallowed and mDialog is cleared in every case, so
		 * showDownloadProgress builds a new dialog next time.
		 */
		private void closeProgressDialog() {
			try {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					
				}
			} catch (java.lang.IllegalArgumentException e) {
			} catch (Exception e) {
			} finally {

				mDialog = null;
			}
		}

		/**
		 * Copies the stream in 2048-byte chunks and sets the dialog to count / length * 100.
		 * Example: length 8192 after two full chunks gives 4096 / 8192 * 100 = 50. A negative
		 * length, as for unknown sizes, gives a negative value.
		 */
		public void saveDownloaded(String fileName, InputStream input,
				long length) throws IOException {

			try {
				File file=new File(fileName);
				File dir=new File(file.getParent());
				
				if ((!dir.exists() && dir.mkdir())
						|| (dir.exists())) {

					FileOutputStream fos = new FileOutputStream(fileName);
					int read;
					byte[] b = new byte[2048];
					float count = 0;
					while ((read = input.read(b)) != -1) {
						// On cancel the record is removed and the loop stops; the file written so
						// far is still flushed and closed.
						if (!running) {
							DownloadfileDataSource dds = new DownloadfileDataSource(
									SalesforceSDKManager.getInstance().getAppContext());
							dds.open();

							dds.removeDownloadRecordBySfdcId(DownloadRecordItem
									.getSfdcIDbyUrl(_url));
							break;
						}
						count += read;
						mDialog.setProgress((int) ((count / length) * 100));
						fos.write(b, 0, read);
					}
					fos.flush();
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		/**
		 * Releases the wake lock taken in onPreExecute. The abort runs on a new thread, off the
		 * main thread where onCancelled is called, and only when a request exists.
		 */
		@Override
		protected void onCancelled() {
			Log.i(TAG, "onCancelled with thread:" + android.os.Process.myTid());
			mWakeLock.release();
			if (get != null) {
				running = false;
				Runnable run=new Runnable() {
					
					@Override
					public void run() {
						
						GdsfDroidGapActivityHelper.DownloadTask.this.get.abort();
						
					}
				};
				Thread t=new Thread(run);
				t.start();
				
				
				super.onCancelled();
			}
		}

		/**
		 * Writes a status-1 record first, then makes up to four attempts. A 301 switches to its
		 * Location and retries at once; other non-200 codes keep an error and retry after 1000 ms.
		 * A missing file name swaps in the next content host; a saved file ends the loop. Example:
		 * 500, 500, 500, then 200 succeeds on the fourth attempt.
		 */
		@Override
		protected Object doInBackground(String... params) {
			_url = params[0];
			_contentDisposition = params[1];
			_mimeType = params[2];
			_contentLength = params[3];
		

			DownloadfileDataSource dbs = new DownloadfileDataSource(
					SalesforceSDKManager.getInstance().getAppContext());
			String sfdcId;
			item.setStatus(1);
			
			sfdcId = DownloadRecordItem.getSfdcIDbyUrl(_url);
			item.setSfdcId(sfdcId);
			item.setUrl(_url);
			dbs.open();
			dbs.addDownloadFileRecord(item);
			dbs.close();

			Log.i(TAG, "start connect the server to download from task: "
					+ android.os.Process.myTid());

			Object o = null;

			// Taken once, so each attempt without a file name moves on to the next host.
			Iterator<String> iterator = contentHosts.iterator();
			for (int i = 0; i < 4 && !isCancelled(); i++) {

				try {
					get = new HttpGet(_url);
					// The web view's cookies for the URL are sent so the request carries the same
					// session as the page.
					String cookies = CookieManager.getInstance().getCookie(_url);
					HttpContext localContext = new BasicHttpContext();

					get.setHeader("Cookie", cookies);
					HttpResponse response = client.execute(get, localContext);

					Log.i(TAG, "server connected...");

				
					if(!running){
						Log.i(TAG, "task is canceled before downloading.");
						DownloadfileDataSource dds = new DownloadfileDataSource(
								SalesforceSDKManager.getInstance().getAppContext());
						dds.open();
						dds.removeDownloadRecordBySfdcId(item.getSfdcId());
						return null;
					}
					
					if (HttpStatus.SC_OK != response.getStatusLine()
							.getStatusCode()) {

						// Only 301 is followed; any other status, including 302, is treated as a
						// failure and retried.
						if (HttpStatus.SC_MOVED_PERMANENTLY == response
								.getStatusLine().getStatusCode()) {
							_url = getRedirectLocation(response);
						} else {
							Log.w(TAG, "connect status: "
									+ response.getStatusLine().getStatusCode()
									+ ",will retry");
							o = new ClientProtocolException(response.getStatusLine().toString());
							Thread.sleep(1000L);
						}
						// Consumed so the shared client's connection can be reused for the next
						// attempt.
						response.getEntity().consumeContent();
						continue;
					}

					if (_mimeType == null) {
						_mimeType = getMimeType(response);
					}
					if (_mimeType != null) {
						item.setMimeType(_mimeType);
					}

					String fileName;
					// A disposition passed in with the request takes precedence over the response
					// header.
					if (_contentDisposition == null) {
						String[] fileNameAndType = getFileName(response);
						fileName = fileNameAndType[0];
					} else {
						fileName = Utils
								.getFileNameByContentDisposition(_contentDisposition);
					}
					if (fileName == null) {
						Log.w(TAG, "Can not get file name,quit!");

						// retry on the next known content host
						Uri uri = Uri.parse(_url);
						if(contentHosts!=null && uri.getHost()!=null){
							if (iterator.hasNext()) {
								// Replaces every occurrence of the old host string in the URL with
								// the next content host.
								_url = _url.replace(uri.getHost(),
										iterator.next());
								Log.i(TAG, "Switch url to content host");
								Log.d(TAG, "download url is:" + _url);
							}
						}
						
						response.getEntity().consumeContent();
						continue;
					}
					item.setFileDisplayName(fileName);
					// The path comes from the record, built from its id and display name.
					_filePath = item.generateGDFilePath();
					item.setFilePath(_filePath);
					for (App a : apps) {
						a.localPath = _filePath;
					}

					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					item.setFileSize(length);
					// From here on the record has a create time, so the receiver's check reports
					// it as already downloading.
					item.setCreateTime(System.currentTimeMillis());

					InputStream input = entity.getContent();

					saveDownloaded(_filePath, input, length);
					input.close();
					o = _filePath;
					break;
				} catch (SSLPeerUnverifiedException ex) {
					o = ex;
				} catch (ClientProtocolException ex) {
					o = ex;
				} catch (IOException ex) {
					o = ex;
				} catch (Exception ex) {
					o = ex;
				}
			}
			return o;
		}

		private String getRedirectLocation(HttpResponse response) {

			// Uses the first Location header.
			Header[] headers = response.getHeaders("Location");
			if (headers == null)
				return null;
			else
				return headers[0].getValue();

		}

		/**
		 * Example: "text/plain; charset=UTF-8" gives "text/plain".
		 */
		private String getMimeType(HttpResponse response) {
			String mimeType = null;
			Header[] headers = response.getHeaders("Content-Type");
			if (headers == null)
				mimeType = null;
			else {
				// only the first header is looked at
				for (Header h : headers) {
					String[] tokens = h.getValue().split(";");
					if (tokens == null || tokens.length <= 0)
						mimeType = null;
					else
						mimeType = tokens[0];
					break;
				}
			}

			return mimeType;

		}

		/**
		 * Returns { file name, disposition type } and stops at the first header containing
		 * "filename=". Example: "attachment; filename=a.pdf" gives type "attachment" and the name
		 * from Utils.
		 */
		private String[] getFileName(HttpResponse response) {
			String fileName, dispoType;
			fileName = null;
			dispoType = null;
			Header[] headers = response.getHeaders("Content-Disposition");
			if (headers == null)
				return null;
			for (Header h : headers) {
				Log.i(TAG, "download file headers: "
						+ Log.obfuscateFileName(h.getName()) + "->"
						+ Log.obfuscateFileName(h.getValue()));
				String contentDisposition = h.getValue();
				if (contentDisposition != null) {
					int i;
					if ((i = contentDisposition.indexOf(';')) > 0) {
						dispoType = contentDisposition.substring(0, i).trim();
					}
					if ((i = contentDisposition.indexOf("filename=")) != -1) {
						fileName = Utils
								.getFileNameByContentDisposition(contentDisposition);
						break;
					}
				}
			}
			return new String[] { fileName, dispoType };
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
					.getName());
			mWakeLock.acquire();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * AsyncTask calls either this or onCancelled, so the wake lock is released exactly once.
		 * An Exception sets status 9 and shows a warning; a String path sets status 0 and opens
		 * the file; null only closes the dialog.
		 */
		@Override
		protected void onPostExecute(final Object result) {

			mWakeLock.release();
			super.onPostExecute(result);
			if (result instanceof Exception) {

				Log.i(TAG, "Download error:" + ((Exception) result).getMessage());
				showWarningDialog(_act.getString(R.string.gdsf_network_failure), ((Exception) result).getMessage(), true);
				item.setStatus(9);
				DownloadfileDataSource dbs = new DownloadfileDataSource(
						SalesforceSDKManager.getInstance().getAppContext());
				dbs.open();
				dbs.updateDownloadStatus(item);
				dbs.close();
				
			} else if (result instanceof String) {
				item.setStatus(0);
				Log.i(TAG, "Download complete");
				DownloadfileDataSource dbs = new DownloadfileDataSource(
						SalesforceSDKManager.getInstance().getAppContext());
				dbs.open();
				dbs.updateAfterDownloadFinished(item);
				dbs.close();
				// An OpenFileExist for this path within 4500 ms is then not opened a second time.
				lastDownloadPath = _filePath;
				lastViewFileTime = System.currentTimeMillis();
				Good4SFEngine.viewFile(_act, (String) result, apps);

				
			}
			closeProgressDialog();

		}

	}

	public SalesforceDroidGapActivity getActivity() {
		return _act;
	}

	/**
	 * Volatile because it is written and read from different threads.
	 */
	volatile Bundle downloadBundle;

	public Bundle getDownloadBundle() {
		return downloadBundle;
	}

	void setDownloadBundle(Bundle bundle) {
		this.downloadBundle = bundle;
	}
	
}
