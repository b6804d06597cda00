package com.solmetro.launcher;

import android.view.View;

class PageItemClickListener implements View.OnClickListener {
    final LaunchpadAppsFragment.PagedAdapter adapter;
    final View itemView;
    final int position;

    PageItemClickListener(LaunchpadAppsFragment.PagedAdapter paramPagedAdapter, View paramView, int paramInt) {
        this.adapter = paramPagedAdapter;
        this.itemView = paramView;
        this.position = paramInt;
    }


    public void onClick(View paramView){
        if (this.itemView == paramView) {
            this.adapter.getFragment().onItemClicked(this.position);
        }
    }
}
