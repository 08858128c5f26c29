package com.pellelix.bbm.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap
 * on a tab selects its page, and an indicator under the tabs follows the selected page. The row
 * scrolls sideways when the tabs do not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Colours of the selected-tab indicator, used in turn by tab position. */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /** Colours of the dividers between tabs, used in turn by tab position. */
    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    /** Builds one tab per page of the pager's adapter and follows the pager from then on. */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mTabStrip.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                mTabStrip.onPageScrolled(position, 0f);
                View tab = mTabStrip.getChildAt(position);
                if (tab != null)
                    smoothScrollTo(tab.getLeft(), 0);
            }
        });

        final PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter != null ? adapter.getCount() : 0;
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setMaxLines(1);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Tabs that fit share the width (the strip fills the view); wider ones scroll
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        mTabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    /** The horizontal strip of tabs that draws the indicator and the dividers. */
    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final float mIndicatorHeight;
        private final float mDividerWidth;
        private int[] mIndicatorColors = new int[]{0xFF33B5E5};
        private int[] mDividerColors = new int[]{0x20000000};
        private int mSelectedPosition = 0;
        private float mSelectionOffset = 0f;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            final float density = getResources().getDisplayMetrics().density;
            mIndicatorHeight = 3 * density;
            mDividerWidth = density;
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setSelected(i == position);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int count = getChildCount();
            final int height = getHeight();

            // Dividers, a third of the height from top and bottom, between neighbouring tabs
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mDividerColors[i % mDividerColors.length]);
                canvas.drawRect(tab.getRight() - mDividerWidth / 2, height / 3f,
                        tab.getRight() + mDividerWidth / 2, height * 2 / 3f, mPaint);
            }

            if (mSelectedPosition < 0 || mSelectedPosition >= count)
                return;
            // The indicator slides from the selected tab toward the next one while scrolling
            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            mPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
        }
    }
}
