/*
 * Caches the child views of a list row in final fields so an adapter looks them up once per row
 * view. get(view) uses the light style, which restyles title and description, and setDropdown
 * marks file entries with a dropdown drawable on the description.
 */
package com.solmetro.gdsf.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.salesforce.androidsdk.R;

public class ListItemViewHolder {
    public final ImageView icon;
    public final TextView  title;
    public final TextView  description;
    public final CheckBox  checkbox;
    public final EditText  editText;
    
    public static ListItemViewHolder get(final View view) {
        return get(view, true);
    }

    /**
     * findViewById yields null for ids the row layout lacks; nulls are stored as is, but with
     * lightStyle true title and description are used at once, so the layout must then contain
     * both.
     */
    public static ListItemViewHolder get(final View view, final boolean lightStyle) {
        ImageView icon = (ImageView) view.findViewById(R.id.icon);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView descr = (TextView) view.findViewById(R.id.description);
        
        CheckBox checkbox =  (CheckBox) view.findViewById(R.id.checkbox);
        EditText editText =  (EditText) view.findViewById(R.id.editText);
        if (lightStyle) {
            title.setTextAppearance(view.getContext(),
                    R.style.DefaultLightTextViewStyle);
            descr.setTextAppearance(view.getContext(),
                    R.style.DefaultLightDisabledTextViewStyle);
        }
        return new ListItemViewHolder(icon, title, descr,checkbox,editText);
    }

    private ListItemViewHolder(ImageView icon, TextView title,
            TextView description,CheckBox checkbox,
            EditText editText) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.checkbox = checkbox;
        this.editText = editText;
    }
    
    public void setDropdown(IDisplayable displayable) {
    	if (displayable.isFile()) {
    		// Argument order is left, top, right, bottom and 0 means none, so only a right-hand
    		// arrow is set.
    		description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown, 0);
    	} else {
			// Clearing all four slots removes an arrow left on a reused row by an earlier file
			// entry.
			description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);    		
    	}
    }
}
