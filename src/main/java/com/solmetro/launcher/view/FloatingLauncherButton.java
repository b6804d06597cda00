package com.solmetro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The launcher button as laid out in AppCompat activities (inside a CoordinatorLayout).
 */
public class FloatingLauncherButton extends ImageButton {
    public FloatingLauncherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
