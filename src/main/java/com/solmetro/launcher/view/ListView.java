package com.solmetro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list of quick actions in the launchpad's "new" pane.
 */
public class ListView extends android.widget.ListView {
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
