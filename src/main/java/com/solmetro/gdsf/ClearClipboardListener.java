/*
 * Blocks copying of text: once attached, each change of the primary clip that carries non-empty
 * text shows a short toast and replaces the clip with empty text. attach and detach register and
 * unregister the listener at most once each, guarded by the attached flag under the object's lock.
 */
package com.solmetro.gdsf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

public class ClearClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {
	private boolean attached;
	private final ClipboardManager clipBoard;

	public ClearClipboardListener(ClipboardManager clipBoard) {
		this.clipBoard = clipBoard;
	}

	@Override
	public void onPrimaryClipChanged() {
		// Replacing the clip fires this listener again, but the new text is empty, so this check
		// ends that second call without looping.
		if (!Utils.isNullOrEmpty(clipBoard.getText())) {
			Context ctx = SalesforceSDKManager.getInstance().getAppContext();
			ClipData clip;
			Toast.makeText(ctx, ctx.getString(R.string.gdsf_copypate_disable),
					Toast.LENGTH_SHORT).show();
			// ClipData only exists from HONEYCOMB on, so older releases clear the text directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				clipBoard.setText("");
			} else {
				clip = ClipData.newPlainText("", "");
				clipBoard.setPrimaryClip(clip);
			}
		}
	}

	public synchronized void attach() {
		if (!this.attached) {
			this.attached = true;
			this.clipBoard.addPrimaryClipChangedListener(this);
		}
	}

	public synchronized void detach() {
		if (this.attached) {
			this.clipBoard.removePrimaryClipChangedListener(this);
			this.attached = false;
		}
	}
}
