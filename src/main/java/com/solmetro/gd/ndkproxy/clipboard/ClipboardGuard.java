package com.solmetro.gd.ndkproxy.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;

/**
 * Filter that encrypts and decrypts clips passing through the clipboard manager.
 *
 */
public final class ClipboardGuard {
	private final ClipboardManager clipboardManager;
	private boolean protectionEnabled = true;
	private boolean strictMode;

	/**
	 * Creates a new instance of the filter.
	 *
	 * @param clipboardManager the manager to which this filter will be filtering clips.
	 */
	protected ClipboardGuard(ClipboardManager clipboardManager) {
		this.clipboardManager = clipboardManager;
	}

	/**
	 * Writes a clip to the clipboard manager, encrypting it if needed.
	 *
	 * @param clip The clip to place in the clipboard.
	 */
	public final void writeClip(ClipData clip) {
		// Encrypt only when protection is on and the clip is not already encrypted
		if (protectionEnabled && needsTransform(true, clip)) {
			// If encryption yields no clip, nothing is written and the clipboard keeps whatever it
			// held before.
			final ClipData secureClip = transformClip(true, clip);
			if (secureClip != null) {
				replaceClip(secureClip);
			}
		} else {
			replaceClip(clip);
		}
	}

	/**
	 * Gets a clip from the clipboard manager, decrypting it if needed.
	 *
	 * @return The clip read from the clipboard, or null.
	 */
	public final ClipData readClip() {
		ClipData result = null;
		if (clipboardManager.hasPrimaryClip()) {
			final ClipData clip = clipboardManager.getPrimaryClip();
			String label = null;
			if (clip.getDescription().getLabel() != null) {
				label = clip.getDescription().getLabel().toString();
			}
			// Either GD label counts as a GD clip for the strict-mode check, whether it is
			// encrypted or decrypted.
			final boolean isGD = "GD encrypted clipboard data".equals(label)
					|| "GD decrypted clipboard data".equals(label);
			if (needsTransform(false, clip)) {
				// A clip that fails to decrypt with this container's key comes back null, so the
				// caller gets null rather than the ciphertext.
				result = transformClip(false, clip);
			} else { // In strict mode only GD clips are returned
				// Outside strict mode every unencrypted clip is returned, including clips from
				// other apps.
				if (!strictMode || isGD) {
					result = clip;
				}
			}
		}
		return result;
	}

	public final boolean getProtectionEnabled() {
		return protectionEnabled;
	}

	/**
	 * Configures the behavior of this filter.
	 *
	 * @param makeSecure protection setting used in shared mode
	 * @param makeInsecure protection setting used outside shared mode
	 * @param strictModeOpt if true, only GD clips are returned when reading unencrypted data.
	 * @param sharedMode selects which of the two protection settings applies
	 *
	 */
	public final void configure(
			final boolean makeSecure,
			final boolean makeInsecure,
			final boolean strictModeOpt,
			final boolean sharedMode) {

		// Only one of the two protection settings takes effect; the other argument is ignored for
		// this call.
		if (sharedMode) {
			protectionEnabled = makeSecure;
		} else {
			protectionEnabled = makeInsecure;
		}

		strictMode = strictModeOpt;
	}

	private static boolean needsTransform(boolean write, ClipData clip) {
		final boolean encrypted = isSecure(clip) == PROTECTED;

		// Writing transforms only unprotected clips and reading transforms only protected ones, so
		// a clip is never encrypted or decrypted twice.
		return write ? !encrypted : encrypted;
	}

	private static boolean isSecure(final ClipData clip) {
		final CharSequence label = clip.getDescription().getLabel();
		// A null or empty label counts as unprotected, so such a clip is never decrypted on read.
		if (TextUtils.isEmpty(label)) {
			return UNPROTECTED;
		}
		if ("GD decrypted clipboard data".equals(label.toString())) {
			return UNPROTECTED;
		}
		if ("GD encrypted clipboard data".equals(label.toString())) {
			return PROTECTED;
		}
		return UNPROTECTED;
	}

	private static ClipData transformClip(boolean write, ClipData clip) {
		final String text = GDClipData.getText(clip);

		return write ? GDClipData.newEncryptedClip(GDClipboardCryptoUtil.encryptString(text))
				: newDecryptedClip(GDClipboardCryptoUtil.decryptString(text));
	}

	private static ClipData newDecryptedClip(String text) {
		return text == null ? null : ClipData.newPlainText("GD decrypted clipboard data", text);
	}

	/**
	 * Replaces a clip in the clip board manager.
	 *
	 * @param clip The clip to place in the clipboard.
	 */
	private void replaceClip(ClipData clip) {
		// The new clip always ends up as the primary clip; the "." clip labelled "GD" is only an
		// intermediate write, made when there is no clip yet or the current one carries the
		// encrypted label.
		if (clipboardManager.hasPrimaryClip()) {
			final ClipData existingClip = clipboardManager.getPrimaryClip();
			final CharSequence label = existingClip.getDescription().getLabel();
			// An encrypted GD clip is first replaced by a "." placeholder clip.
			if (label != null && label.toString().equals("GD encrypted clipboard data")) {
				ClipData dummy = ClipData.newPlainText("GD", ".");
				clipboardManager.setPrimaryClip(dummy);
			}
			clipboardManager.setPrimaryClip(clip);
		} else { // Put a "." placeholder clip first, then the new clip.
			ClipData dummy = ClipData.newPlainText("GD", ".");
			clipboardManager.setPrimaryClip(dummy);
			clipboardManager.setPrimaryClip(clip);
		}
	}

	/**
	 * These name the boolean results of isSecure; PROTECTED means the clip has the encrypted
	 * label.
	 */
	private static final boolean PROTECTED = true;
	private static final boolean UNPROTECTED = false;

}
