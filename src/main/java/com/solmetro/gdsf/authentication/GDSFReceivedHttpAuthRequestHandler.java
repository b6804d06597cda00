/*
 * Answers an HTTP authentication challenge raised inside a WebView by showing a credentials dialog
 * that names the challenging host. The challenge stays pending until the user taps login or
 * cancel. Login passes the typed user name and password to the HttpAuthHandler and records the
 * caller's NTLM flag in the SDK manager. Cancel aborts the challenge and clears that flag.
 */
package com.solmetro.gdsf.authentication;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

public class GDSFReceivedHttpAuthRequestHandler implements
		IReceivedHttpAuthRequest {

	@Override
	public void onReceivedHttpAuthRequest(WebView webView,
			final HttpAuthHandler handler, String host, String realm,
			final boolean loginWithNTLM) {
		Log.d("AuthWebViewClient", "onReceivedHttpAuthRequest:host=>" + host);
		Log.d("AuthWebViewClient", "onReceivedHttpAuthRequest:realm=>" + realm);
		final Dialog dlg = new Dialog(webView.getContext());
		dlg.requestWindowFeature ( Window.FEATURE_NO_TITLE );
		dlg.setContentView(R.layout.http_auth_dialog);
		// Non-cancelable, so back or an outside touch cannot close it, and the pending request is
		// resolved only through one of the two buttons wired below.
		dlg.setCancelable ( false );
		dlg.show();

		final EditText unEdit = (EditText) dlg
				.findViewById(R.id.authDialogUserNameEntry);
		final EditText unPwd = (EditText) dlg
				.findViewById(R.id.authDialogUserPasswordEntry);
		TextView childTitle = (TextView) dlg.findViewById ( R.id.child_title );
		Resources res = webView.getContext ().getResources ();
		// The detail string resource is a format pattern whose placeholder is filled with the
		// host, so the dialog names the server asking for credentials.
		childTitle.setText ( String.format ( res.getString ( R.string.auth_dialog_detail ), host ) );
		dlg.findViewById(R.id.authDialogLoginButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.proceed(unEdit.getText().toString(), unPwd
								.getText().toString());
						// The NTLM choice is stored only after credentials are handed to the
						// handler, and only when the user logs in.
						SalesforceSDKManager.getInstance().setUseNTLM(
								loginWithNTLM);
						dlg.dismiss();
					}
				});
		dlg.findViewById(R.id.authDialogCancelButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.cancel();
						SalesforceSDKManager.getInstance().setUseNTLM(false);
						dlg.dismiss();
					}
				});
	}
}
