/*
 * Passes source adapter changes on to a PagedAdapter.
 */
package com.solmetro.launcher;

import android.database.DataSetObserver;

class PagedAdapterObserver extends DataSetObserver {
  final LaunchpadAppsFragment.PagedAdapter adapter;

  PagedAdapterObserver(  LaunchpadAppsFragment.PagedAdapter adapter) {
    this.adapter=adapter;
  }

  public void onChanged(){
    // Recomputed before notifying, so the grid reads counts that match the current screen
    // configuration.
    this.adapter.recalculate();
    this.adapter.notifyDataSetChanged();
  }

  public void onInvalidated(){
    this.adapter.notifyDataSetInvalidated();
  }
}
