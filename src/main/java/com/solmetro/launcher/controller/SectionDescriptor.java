/*
 * Holds one section an app offers: title, icon, package, action, type and a policy flag. Equality
 * and hashing use only the package and the action, so two descriptors with different titles or
 * types count as the same section. Both fields must be non-null, because equals and hashCode call
 * methods on them.
 */
package com.solmetro.launcher.controller;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class SectionDescriptor {
	private String title;
	private Drawable icon;
	private String packageName;
	private String action;
	private int type;
	private boolean policyControlled;

	public SectionDescriptor(String title, Drawable icon, String packageName, String action, int type, boolean policyControlled) {
		this.title = title;
		this.icon = icon;
		this.packageName = packageName;
		this.action = action;
		this.type = type;
		this.policyControlled = policyControlled;
	}

	public String getTitle() {
		return this.title;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getAction() {
		return this.action;
	}

	public int getType() {
		return this.type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		
		if (!(o instanceof SectionDescriptor)) { return false; }
		
		SectionDescriptor that = (SectionDescriptor) o;
		
		// Calls equals on this object's action and package name, so a null in either field throws
		// here.
		if (!this.action.equals(that.action)) { return false; }
		if (!this.packageName.equals(that.packageName)) { return false; }

		return true;
	}

	public boolean isPolicyControlled() {
		return this.policyControlled;
	}
	
	/**
	 * Joins the package and the action with a dot, for example "pkg" and "open" give "pkg.open".
	 */
	public String getFullName() {
		return this.packageName + "." + action;
	}

    @Override
    public int hashCode() {
        return packageName.hashCode() * 31 + action.hashCode();
    }

	@Override
	public String toString() {
		String str = packageName;
		// The action part is left out when the action is null or empty.
		if (!TextUtils.isEmpty(action)) {
			return str + "|action:\"" + action + "\"|type=\"" + type + "\"";
		}
		return str + "|type=\"" + type + "\"";
	}
}
