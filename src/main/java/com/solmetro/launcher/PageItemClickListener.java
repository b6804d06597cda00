/*
 * Click listener for one grid item view that reports that item's page-relative position to the
 * owning fragment.
 */
package com.solmetro.launcher;

import android.view.View;

class PageItemClickListener implements View.OnClickListener {
    final LaunchpadAppsFragment.PagedAdapter adapter;
    final View itemView;
    final int position;

    PageItemClickListener(LaunchpadAppsFragment.PagedAdapter adapter, View itemView, int position) {
        this.adapter = adapter;
        this.itemView = itemView;
        this.position = position;
    }


    public void onClick(View view){
        // Acts only when the clicked view is the exact view this listener was created for.
        if (this.itemView == view) {
            this.adapter.getFragment().onItemClicked(this.position);
        }
    }
}
