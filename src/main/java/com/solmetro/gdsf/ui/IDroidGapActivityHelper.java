/*
 * Contract for the helper a Cordova-hosting activity delegates to: it supplies the chrome and
 * web-view clients, builds and handles the options menu, and receives lifecycle calls, with
 * onResumeStart also receiving a RestClient.
 */
package com.solmetro.gdsf.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.salesforce.androidsdk.rest.RestClient;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public interface IDroidGapActivityHelper {

	public CordovaChromeClient makeCordovaChromeClient();
	public CordovaWebViewClient makeCordovaWebViewClient(CordovaWebView appView);

	public boolean makeMenu (Menu menu, ContextWrapper contextWrapper);
	/**
	 * Implementations must override this exact spelling, onMunuItemSelected.
	 */
	public boolean onMunuItemSelected(MenuItem menuItem, Activity activity);

	public void onStart();
	public void onDestroy();
	public void onResumeStart(RestClient c );
	public void onPause();
	public void onCreate();
	public void setAppView(CordovaWebView appView);

}
