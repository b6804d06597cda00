package com.solmetro.gdsf.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands where the file browser would open when uploads are not allowed:
 * it picks nothing, so the page's file chooser gets no file.
 */
public class FakeFileBrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
