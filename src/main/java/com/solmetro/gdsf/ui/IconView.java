/*
 * Layered image view: one centered icon with any number of badge images stacked on it, all sharing
 * one centered wrap-content LayoutParams. The badgesVisible flag decides whether badges show, both
 * for badges already added (setBadgesVisible) and for each new one (addBadge). imageResource is a
 * record kept apart from the displayed image, so setImageResource can note a resource without
 * drawing it.
 */
package com.solmetro.gdsf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class IconView extends RelativeLayout {


    private Context context;

    /**
     * Shared by the icon and every badge, so changing it later would move them all together.
     */
    private RelativeLayout.LayoutParams layoutParams;

    private ImageView icon;

    private List<ImageView> badges;

    /**
     * Defaults to false, so badges stay hidden until setBadgesVisible(true) is called.
     */
    private boolean badgesVisible;
    
    private int imageResource;

    public IconView(Context context) {
        super(context);
        this.context = context;
        initViews();
        imageResource = 0;
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }


    private void initViews() {
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        icon = new ImageView(context);
        icon.setLayoutParams(layoutParams);
           
        badges = new ArrayList<ImageView>();

        // Added first, so badges added later are drawn above it.
        addView(icon);
    }

    public void addBadge(int resource) {
        ImageView badge = new ImageView(context);

        badge.setLayoutParams(layoutParams);
        badge.setImageResource(resource);

        badges.add(badge);
        addView(badge);

        if(!badgesVisible){
            ViewUtils.hide(badge);
        } else {
            ViewUtils.show(badge);
        }

        invalidate();
    }
    
    public void clearBadges() {
    	for (ImageView badge : badges) {
			removeView(badge);
    	}
    	badges.clear();
    	invalidate();
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * Returns the live list itself, so changes made through it skip removeView and the visibility
     * flag.
     */
    public List<ImageView> getBadges() {
        return badges;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource, boolean swap) {
    	this.imageResource = imageResource;
        // With swap false only the stored value changes and the icon keeps its current image.
        if (swap) {
        	icon.setImageResource(imageResource);
        }
    }

    public void setBadgesVisible(boolean badgesVisible) {
        this.badgesVisible = badgesVisible;
        if (badgesVisible){
            for(ImageView badge: badges){
                ViewUtils.show(badge);
            }
        } else {
            for(ImageView badge: badges){
                ViewUtils.hide(badge);
            }
        }
    }
}
