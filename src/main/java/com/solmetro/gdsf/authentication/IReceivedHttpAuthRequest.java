/*
 * Callback contract for answering a WebView HTTP authentication challenge, including whether NTLM
 * login applies.
 */
package com.solmetro.gdsf.authentication;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

public interface IReceivedHttpAuthRequest {
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm, boolean loginWithNTLM);
}
