/*
 * Keeps the launcher button inside its container and saves its position to LauncherConfig as a
 * fraction of the free space, so the position survives size changes. The free space is the
 * container size minus the button size and twice the inset. A normalized (-1,-1) means no position
 * is set, and the first valid size then puts the button at the bottom-right.
 */
package com.solmetro.launcher;

import android.graphics.Point;
import android.graphics.PointF;

import com.solmetro.launcher.config.LauncherConfig;

 class PositionTracker {
    private int availableWidth, availableHeight, inset, buttonSize;
    private final Point position = new Point();
    private final PointF normalizedPosition = LauncherConfig.getPosition();
    /**
     * isPositionSet compares against this value.
     */
    private final PointF defaultPosition = new PointF(-1, -1);
    private int containerWidth, containerHeight;
    private PositionListener listener;

    public interface PositionListener {
        void onPositionUpdated(Point pos, boolean valid);
    }

    public PositionTracker() {
        Point containerSize = LauncherConfig.getContainerSize();
        this.containerWidth = containerSize.x;
        this.containerHeight = containerSize.y;
    }

    /**
     * Zeroes the sizes, restores (-1,-1) and notifies the listener with valid set to false.
     */
    private void reset() {
        this.containerHeight = 0;
        this.containerWidth = 0;
        this.availableHeight = 0;
        this.availableWidth = 0;
        this.normalizedPosition.set(this.defaultPosition);
        this.notifyListener();
    }

    private void notifyListener(){
        if (this.listener != null) {
            this.listener.onPositionUpdated(this.position, this.isPositionSet());
        }
    }

    /**
     * Example: a 1080x1920 container with a 120 px button and a 20 px inset leaves 920x1760; a
     * non-positive result resets the tracker.
     */
    private boolean updateBounds(int boundWidth, int boundsHeight){
        this.availableWidth = boundWidth - this.buttonSize - this.inset * 2;
        this.availableHeight = boundsHeight - this.buttonSize - this.inset * 2;

        if(this.availableWidth <= 0 || this.availableHeight <= 0) {
            this.reset();
            return false;
        } else {
            return true;
        }
    }

    private void setClampedPosition(int newX, int newY){
        int x, y;
        if( newX < 0 ) {
            x = 0;
        }
        else {
            x = Math.min(newX, this.availableWidth);
        }

        if(newY < 0) {
            y = 0;
        }
        else {
            y = Math.min(newY, this.availableHeight);
        }
        this.applyPosition(x, y);
    }

    private void applyPosition(int x, int y){
        this.position.set(this.inset + x, this.inset + y);
        // x 460 of 920 is stored as 0.5.
        this.normalizedPosition.x = (float)x / this.availableWidth;
        this.normalizedPosition.y = (float)y / this.availableHeight;
        LauncherConfig.setPosition(this.normalizedPosition);
        LauncherConfig.setContainerSize(this.containerWidth, this.containerHeight);
        this.notifyListener();
    }

    public void setButtonSize(int buttonSize){
        this.buttonSize=buttonSize;
    }

    public void setContainerSize(int width, int height){
        if (this.updateBounds(width, height)) {
            this.containerWidth=width;
            this.containerHeight=height;
            // Reloads the saved fraction, which replaces the (-1,-1) that a reset leaves behind.
            this.normalizedPosition.set(LauncherConfig.getPosition());
            if(!this.isPositionSet()) {
                // Clamping the full size gives the bottom-right corner: (920,1760), drawn at
                // (940,1780).
                this.setClampedPosition(this.containerWidth, this.containerHeight);
            } else {
                // Example: (0.5,0.25) in 920x1760 gives (460,440), drawn at (480,460).
                this.setClampedPosition(Math.round(availableWidth * this.normalizedPosition.x), Math.round(availableHeight * this.normalizedPosition.y));
            }
        }
    }

    public void setListener(PositionListener listener){
        this.listener=listener;
    }

    public boolean isPositionSet(){
        return !this.normalizedPosition.equals(this.defaultPosition);
    }

    public void setInset(int inset){
        this.inset=inset;
    }

    /**
     * Takes container coordinates and removes the inset before clamping; has no effect until a
     * position is set.
     */
    public void adjustPosition(int x, int y) {
        if(this.isPositionSet()) {
            this.setClampedPosition(x - this.inset, y - this.inset);
        }
    }
}
