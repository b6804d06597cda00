/*
 * A Cordova web view client that turns page events into LoadingStatus notifications sent through
 * NotificationCenter. shouldOverrideUrlLoading decides each navigation in a fixed order: mailto,
 * then map links, then non-http schemes, then the whitelist, then the browser-link policy. A
 * download or a blocked link is never loaded in the view; it becomes a broadcast or a status for
 * the activity side to act on. HTTP auth requests are passed to a separate handler object.
 */
package com.solmetro.gdsf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.solmetro.gdsf.authentication.GDSFReceivedHttpAuthRequestHandler;
import com.solmetro.gdsf.authentication.IReceivedHttpAuthRequest;
import com.solmetro.gdsf.engine.NotificationCenter;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.security.AppPolicyManager;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceWebViewClientHelper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * The main web view's client: reports the loading progress to the activity helper as
 * {@link LoadingStatus} broadcasts, keeps navigation inside the policy's allowed domains, hands
 * map, browser and mail links to other apps as the policy says, and sends file downloads to the
 * secure download ("download_file_task").
 */
public class GDForSFGapViewClient extends CordovaWebViewClient {

	/**
	 * Kinds of status sent via NotificationCenter.sendStatus; this class itself sends PageStarted,
	 * ContentFinished, WebAppLoaded, LoadErrorPage, AppChooser, SendEmail and WarningDialog.
	 */
	public enum LoadingStatus {
		PageStarted, ContentFinished, WebAppLoaded, PrepareDownload, ToDownLoad, RestartActivity,
		LoadPage, ReloadPage, LoadErrorPage, AppChooser, SendEmail, WarningDialog, OpenFileExist,
		CONTENT_HOST, CONTENT_INJECTION, WEBPAGE_FROZEN, WebAppFinished
	}

	private static final String TAG = "GDForSFGapViewClient";
	public static final String DOWNLOAD_FILE_TASK = "download_file_task";
	/** The Salesforce1 web app's page: once it has loaded, it is the home page. */
	public static final String APP_PATH = "/one/one.app";

	private final Context context;
	private final IReceivedHttpAuthRequest httpAuthRequestHandler = new GDSFReceivedHttpAuthRequestHandler();

	public GDForSFGapViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
		// Application context, kept for the download broadcasts and for storing the home URL.
		context = cordova.getActivity().getApplicationContext();
		view.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				Log.i(TAG, "download: " + Log.obfuscatePath(url));
				Intent intent = new Intent(DOWNLOAD_FILE_TASK);
				intent.setPackage(context.getPackageName());
				intent.putExtra("url", url);
				context.sendBroadcast(intent);
			}
		});
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AppPolicyManager policy = AppPolicyManager.getInstance();
		// Checked first, so a mailto link never reaches the map test or the whitelist.
		if (url.startsWith("mailto:")) {
			Bundle extras = new Bundle();
			extras.putParcelable("intent", Utils.getEmailIntent(url));
			NotificationCenter.sendStatus(LoadingStatus.SendEmail, extras);
			return true;
		}
		// Tested before the scheme check, so an http(s) URL whose host starts with "maps." follows
		// the map policy, not the whitelist.
		if (isMapLink(url)) {
			if (policy.isAllowOpenMap()) {
				showAppChooser(url, true);
			} else {
				showWarning(url);
			}
			// Returning true keeps the web view from loading the URL, whichever branch ran.
			return true;
		}
		if (!url.startsWith("http:") && !url.startsWith("https:")) {
			// Other non-http schemes, such as tel:, are left to Cordova's own handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
		if (policy.isWhitelisted(url)) {
			// false lets the web view load the whitelisted page in place.
			return false;
		}
		if (policy.isAllowBrowserLink()) {
			showAppChooser(url, false);
		} else {
			showWarning(url);
		}
		return true;
	}

	private static boolean isMapLink(String url) {
		String host = Uri.parse(url).getHost();
		// Three tests: the geo: scheme, a host starting with "maps.", or "google.com/maps"
		// anywhere in the URL; a null host, as for geo:, only skips the middle test.
		return url.startsWith("geo:") || (host != null && host.startsWith("maps.")) || url.contains("google.com/maps");
	}

	private void showAppChooser(String url, boolean isMap) {
		Bundle extras = new Bundle();
		extras.putParcelable("intent", new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// isMap tells the receiver whether the chooser is for a map link or a browser link.
		extras.putBoolean("isMap", isMap);
		NotificationCenter.sendStatus(LoadingStatus.AppChooser, extras);
	}

	private void showWarning(String url) {
		Log.i(TAG, "not allowed: " + Log.obfuscatePath(url));
		Bundle extras = new Bundle();
		extras.putString("title", "Warning");
		extras.putString("message", "Your IT administrator does not allow opening this link.");
		extras.putBoolean("cancelable", true);
		NotificationCenter.sendStatus(LoadingStatus.WarningDialog, extras);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Sent after Cordova's own handling, with the URL itself as the payload instead of a
		// Bundle.
		NotificationCenter.sendStatus(LoadingStatus.PageStarted, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		NotificationCenter.sendStatus(LoadingStatus.ContentFinished, url);
		// getPath drops the query and fragment, so the one.app page still matches with a query
		// string; endsWith also accepts any path prefix before it.
		String path = Uri.parse(url).getPath();
		if (path != null && path.endsWith(APP_PATH)) {
			// The home URL is stored before WebAppLoaded is sent, so receivers of that status can
			// already read it.
			SalesforceWebViewClientHelper.setAppHomeUrl(context, url);
			NotificationCenter.sendStatus(LoadingStatus.WebAppLoaded, url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.w(TAG, "load error " + errorCode + ": " + description);
		Bundle extras = new Bundle();
		extras.putInt("errorCode", errorCode);
		extras.putString("failingUrl", failingUrl);
		// The error code and failing URL go to the activity side, which decides what error page to
		// show.
		NotificationCenter.sendStatus(LoadingStatus.LoadErrorPage, extras);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// Every request goes to the single GDSFReceivedHttpAuthRequestHandler, with the last
		// argument fixed to true.
		httpAuthRequestHandler.onReceivedHttpAuthRequest(view, handler, host, realm, true);
	}
}
