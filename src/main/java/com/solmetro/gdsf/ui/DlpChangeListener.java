/*
 * Broadcast receiver tied to one WebView: any broadcast it gets, whatever the intent holds,
 * reapplies the current copy/paste policy from AppPolicyManager by switching long-click on or off
 * for that view.
 */
package com.solmetro.gdsf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.solmetro.gdsf.security.AppPolicyManager;

/**
 * DLP policy change listener
 *
 */
public class DlpChangeListener extends BroadcastReceiver {

    private WebView webView;

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public DlpChangeListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GdsfDroidGapActivityHelper.enableLongClickWebView(webView, AppPolicyManager.getInstance().isAllowCopyPaste());
    }
}
