/*
 * Holds a page indicator that draws one dot per page of a ViewPager and highlights the current
 * page. The view subscribes to page selection and to the adapter's data changes, so it redraws
 * when the selection or the page count changes. Nothing is drawn until setViewPager has been
 * called.
 */
package com.solmetro.launcher.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paging of the launchpad's app grid: the indicator of the page shown.
 */
public class SectionsPager {

    public interface PageIndicator {
        void setViewPager(ViewPager viewPager);
    }

    public static class SectionsPageIndicatorView extends View implements PageIndicator, ViewPager.OnPageChangeListener {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DataSetObserver pagesObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        };
        private ViewPager viewPager;
        private int current;

        public SectionsPageIndicatorView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setViewPager(ViewPager viewPager) {
            // Replacing the pager first detaches the page listener from the previous one.
            if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
            this.viewPager = viewPager;
            viewPager.addOnPageChangeListener(this);
            // A pager without an adapter is accepted; pageCount then gives 0 and nothing is drawn.
            if (viewPager.getAdapter() != null) viewPager.getAdapter().registerDataSetObserver(pagesObserver);
            current = viewPager.getCurrentItem();
            invalidate();
        }

        private int pageCount() {
            return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = pageCount();
            if (count < 2) return;
            // Radius is a quarter of the view height, dots are four radii apart, and the row is
            // centered: a 200x20 view with 3 pages gives radius 5, step 20 and a first center at
            // (200-40)/2 = 80, so dots sit at 80, 100 and 120.
            float radius = getHeight() / 4f;
            float step = radius * 4;
            float x = (getWidth() - step * (count - 1)) / 2f;
            for (int i = 0; i < count; i++) {
                paint.setColor(i == current ? Color.WHITE : Color.GRAY);
                canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
            }
        }

        @Override
        public void onPageSelected(int position) {
            current = position;
            invalidate();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
