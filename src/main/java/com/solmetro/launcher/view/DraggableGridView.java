/*
 * A GridView that, once a callback listener is set, passes item clicks to it by position in place
 * of the normal click handling. Of the listener's methods, this class calls only onItemClicked.
 */
package com.solmetro.launcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The launchpad's app grid; reports item clicks to its callback listener.
 */
public class DraggableGridView extends GridView {

    public interface CallbackListener {
        void onDragStarted(Object item);

        void onDragModeChanged(boolean isDragging);

        void onItemClicked(int itemIndex);

        void onItemDropped(Object item);

        void onDragEnded(Object item);
    }

    private CallbackListener callbackListener;

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbackListener(CallbackListener listener) {
        this.callbackListener = listener;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (callbackListener != null) {
            callbackListener.onItemClicked(position);
            return true;
        }
        // With no listener set, clicks go to GridView's own handling, such as an
        // OnItemClickListener.
        return super.performItemClick(view, position, id);
    }
}
