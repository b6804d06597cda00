/*
 * Hides views with GONE, so they give up their layout space, and shows them again.
 */
package com.solmetro.gdsf.ui;

import android.view.View;

public class ViewUtils {

	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	private ViewUtils() {
	}
}
