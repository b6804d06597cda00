package com.solmetro.gd.ndkproxy.clipboard;

import android.content.ClipboardManager;
import android.content.Context;

/**
 * Maintains the ClipboardGuard instance
 *
 */
public final class ClipboardGuardRegistry {
	private static final ClipboardGuardRegistry instance = new ClipboardGuardRegistry();

	private ClipboardGuard filter;

	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static ClipboardGuardRegistry getInstance() {
		return instance;
	}


	// Singleton pattern.
	private ClipboardGuardRegistry() {
	}

	/**
	 * Initializes the registry with the specified Context. Each invocation creates a new filter
	 * for the clipboard manager of the given context.
	 *
	 * @param ctx the Context linked to the app.
	 */
	public final void init(Context ctx) {
		final ClipboardManager cm =
				(ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// Each call replaces the filter, so earlier configure settings are lost: a new filter
		// starts with protection on and strict mode off.
		filter = new ClipboardGuard(cm);
	}

	/**
	 * Configures the filter known by this registry with the specified parameters.
	 *
	 * @param makeSecure protection setting used in shared mode
	 * @param makeInsecure protection setting used outside shared mode
	 * @param sharedMode selects which of the two protection settings applies
     *
	 */
	public final synchronized void configure(boolean makeSecure, boolean makeInsecure, boolean strictMode, boolean sharedMode) {
		// init must have run first; until then filter is null and this call throws.
		filter.configure(makeSecure, makeInsecure, strictMode, sharedMode);
	}

	public final synchronized boolean isProtectionEnabled() {
		return filter.getProtectionEnabled();
	}

	/**
	 * Gets a reference to the filter associated with this instance.
	 *
	 * @return a reference to the filter associated with this instance.
	 */
	public final synchronized ClipboardGuard getFilter() {
		return filter;
	}
}
