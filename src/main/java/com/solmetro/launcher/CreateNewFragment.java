/*
 * Fragment that lists launch targets. The adapter may arrive before or after the view exists, so
 * both setAdapter and onCreateView attach it and show the heading text when the adapter has items.
 * Tapping a row launches that row's item against the hosting activity.
 */
package com.solmetro.launcher;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.solmetro.gd.widget.GDTextView;
import com.solmetro.launcher.controller.LaunchTarget;
import com.solmetro.launcher.view.ListView;

public class CreateNewFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Before onCreateView the list is null, so only the field is stored and onCreateView finishes
     * the wiring; after that, the list is rewired at once.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        if (this.listView != null) {
            this.listView.setOnItemClickListener(this);
            this.listView.setAdapter(this.adapter);
            // getView is null until onCreateView has returned, which is why it is checked here.
            if (this.adapter != null && !this.adapter.isEmpty() && this.getView() != null) {
                this.getView().findViewById(R.id.create_new_text).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launchpad_createnew_fragment, container, false);
        this.listView = ( ListView ) view.findViewById(R.id.create_new_list);
        if (this.listView != null && this.adapter != null) {
            this.listView.setOnItemClickListener(this);
            this.listView.setAdapter(this.adapter);
            if (this.adapter != null && !this.adapter.isEmpty()) {
                GDTextView createNewText = ( GDTextView ) view.findViewById(R.id.create_new_text);
                if (createNewText != null) {
                    createNewText.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (this.adapter != null) {
            // Every item is cast to LaunchTarget, so the adapter must hold that type; null items
            // are skipped.
            LaunchTarget launchTarget = ( LaunchTarget ) this.adapter.getItem(position);
            if (launchTarget != null) {
                launchTarget.launch(this.getActivity());
            }
        }
    }
}
