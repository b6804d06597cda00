package com.solmetro.gdsf.ui.fragment;

import android.content.Context;

import com.solmetro.gd.widget.GDEditText;

/**
 * Text entry of the app's dialogs: a GD edit text, whose clipboard use follows the container's policy.
 */
public class SecureEditText extends GDEditText {

    public SecureEditText(Context context) {
        super(context, null);
    }
}
