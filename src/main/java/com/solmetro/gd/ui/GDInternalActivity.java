package com.solmetro.gd.ui;

import android.app.Activity;

/**
 * The activity the GD library shows its own screens in.
 */
public class GDInternalActivity extends Activity {
}
