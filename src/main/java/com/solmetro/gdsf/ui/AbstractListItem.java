/*
 * Base model for a list row: a title resource, an enabled flag, an optional description and a byte
 * action code that a click handler can switch on. A new row starts disabled, with no description
 * and action -1. disable stores the given text as the description, while enable clears it.
 */
package com.solmetro.gdsf.ui;

import android.content.Context;

public abstract class AbstractListItem {
	private String mDescription;
	protected int mTitleResource;
	private boolean mEnabled;
	private byte mAction;

	public AbstractListItem(int titleResource) {
		mTitleResource = titleResource;
		mDescription = null;
		mEnabled = false;
		mAction = -1;
	}

	public void disable(Context ctx, int stringResource) {
		disable(ctx.getString(stringResource));
	}

	public void disable(String description) {
		mDescription = description;
		mEnabled = false;
	}

	public void enable() {
		mDescription = null;
		mEnabled = true;
	}

	public byte getAction() {
		return mAction;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getTitleResource() {
		return mTitleResource;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setAction(byte action) {
		mAction = action;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public abstract void validate();
}
