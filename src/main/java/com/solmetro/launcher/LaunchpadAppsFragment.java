/*
 * Shows one page of the launcher's app grid as a slice of a shared section adapter, sized to what
 * fits on screen. newInstance stores the page index; onCreateView wraps the controller's section
 * adapter in a PagedAdapter and registers it as an observer, so source changes recompute the page
 * and refresh the grid. Item clicks return through PageItemClickListener to onItemClicked, which
 * launches the matching LaunchTarget, and onDestroyView unregisters the observer.
 */
package com.solmetro.launcher;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.solmetro.launcher.controller.LaunchTarget;
import com.solmetro.launcher.view.DraggableGridView;

import java.lang.ref.WeakReference;

public class LaunchpadAppsFragment extends Fragment implements DraggableGridView.CallbackListener {
    private DraggableGridView gridView;
    private PagedAdapter pagedAdapter;

    /**
     * The argument is the zero-based page index, which is later multiplied by the page capacity to
     * find the first item.
     */
    public static LaunchpadAppsFragment newInstance(int pos) {
        LaunchpadAppsFragment launchpadAppsFragment = new LaunchpadAppsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_OFFSET", pos);
        launchpadAppsFragment.setArguments(bundle);
        return launchpadAppsFragment;
    }

    /**
     * The drag callbacks take no action; of these callbacks only item clicks do anything.
     */
    @Override
    public void onDragStarted(Object obj) {
    }

    @Override
    public void onDragModeChanged(boolean isDragging) {
    }

    @Override
    public void onItemClicked(int itemIndex) {
        // The index is relative to the page; getItem shifts it by the page start and returns null
        // past the page end, and then nothing is launched.
        LaunchTarget launchTarget = (LaunchTarget) this.pagedAdapter.getItem(itemIndex);
        if(launchTarget != null) {
            launchTarget.launch(this.getActivity());
        }
    }

    @Override
    public void onItemDropped(Object obj) {
    }

    @Override
    public void onDragEnded(Object obj) {
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = null;
        // When the app is not authorized or the activity is finishing, null is returned and the
        // grid and adapter fields stay null.
        if (HostingApp.getInstance().isAuthorized() && !this.getActivity().isFinishing()) {
            relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.launchpad_apps_fragment, container, false);
            this.gridView = (DraggableGridView) relativeLayout.findViewById(R.id.sectionsGridView);
            this.gridView.setCallbackListener(this);
            this.gridView.setVerticalScrollBarEnabled(false);
            // Move events are consumed before the grid's own touch handling sees them.
            this.gridView.setOnTouchListener(new MoveTouchListener(this));
            this.pagedAdapter = new PagedAdapter(this.getArguments().getInt("KEY_OFFSET"), ((LaunchPadActivity) this.getActivity()).getController().getSectionAdapter());
            this.gridView.setAdapter(this.pagedAdapter);
            this.pagedAdapter.registerObserver();
        }

        return relativeLayout;
    }

    public void onDestroyView() {
        if(this.pagedAdapter != null ) {
            this.pagedAdapter.unregisterObserver();
        }
        super.onDestroyView();
    }

    /**
     * Shows source items startIndex to startIndex + pageSize - 1 as positions 0 onward.
     */
    class PagedAdapter extends BaseAdapter {
        private final DataSetObserver dataObserver = new PagedAdapterObserver(this);
        private final int pageIndex;
        /**
         * Weakly held, so each accessor checks it again and falls back to an empty page or null
         * once it has been cleared.
         */
        private final WeakReference sourceAdapter;
        private int pageSize, startIndex;

        public PagedAdapter(int pageIndex, BaseAdapter baseAdapter) {
            this.pageIndex = pageIndex;
            // recalculate reads the fragment's activity, so the adapter has to be built while the
            // fragment is attached.
            this.recalculate();
            this.sourceAdapter = new WeakReference<BaseAdapter>(baseAdapter);
        }

        // Gives item click listeners access to the owning fragment.
        LaunchpadAppsFragment getFragment() {
            return LaunchpadAppsFragment.this;
        }

        /**
         * Example: page index 2 with a capacity of 16 gives startIndex 32.
         */
        final void recalculate() {
            this.pageSize = GridSizeCalculator.computeItemCapacity(LaunchpadAppsFragment.this.getActivity());
            this.startIndex = this.pageIndex * this.pageSize;
        }

        /**
         * The platform observable throws IllegalStateException for a double registration or for
         * removing an absent observer; both are swallowed, so repeated calls do no harm.
         */
        public void registerObserver() {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            if(baseAdapter != null) {
                try {
                    baseAdapter.registerDataSetObserver(this.dataObserver);
                }
                catch (IllegalStateException ex) {
                }
            }

        }

        public void unregisterObserver() {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            if(baseAdapter != null) {
                try {
                    baseAdapter.unregisterDataSetObserver(this.dataObserver);
                }
                catch(IllegalStateException ex) {
                }
            }
        }

        /**
         * Limits the items left after startIndex to the page size: with startIndex 32 and a page
         * of 16, 40 source items give 8, 60 give 16 and 30 give 0.
         */
        public int getCount() {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            int count = 0;
            if(baseAdapter != null) {
                int remaining = baseAdapter.getCount() - this.startIndex;
                if(remaining >= 0) {
                    count = remaining > this.pageSize ?  this.pageSize: remaining;
                }
            }

            return count;
        }

        public Object getItem(int position) {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            // A position past the page end yields null rather than an item from the next page.
            return (position <= this.getCount() - 1 && baseAdapter != null) ? baseAdapter.getItem(position + this.startIndex) : null;
        }

        public long getItemId(int position) {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            return (position <= this.getCount() - 1 && baseAdapter != null) ? baseAdapter.getItemId(position + this.startIndex) : 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BaseAdapter baseAdapter = (BaseAdapter)this.sourceAdapter.get();
            if(baseAdapter != null) {
                convertView = baseAdapter.getView(this.startIndex + position, convertView, parent);
                if(convertView != null) {
                    // Each bind adds a new listener holding the page-relative position, which
                    // replaces the listener on a recycled view.
                    convertView.setOnClickListener(new PageItemClickListener(this, convertView, position));
                }

                return convertView;
            }

            return null;
        }
    }

}
