/*
 * Applies a list of page transformers to every attached ViewPager page on each scroll callback.
 * The offset comes from each page's stored adapter position rather than from ViewPager's own
 * transformer mechanism. Selection and scroll-state callbacks are ignored.
 */
package ru.ok.streamer.ui.groups;

import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Listener that applies list of {@link ViewPager.PageTransformer}s
 * to view of every item in {@link ViewPager}
 */
public final class TransformingPageListener implements ViewPager.OnPageChangeListener {

    final ViewPager pager;
    final List<ViewPager.PageTransformer> transformers;

    public TransformingPageListener(ViewPager pager, List<ViewPager.PageTransformer> transformers) {
        this.pager = pager;
        this.transformers = transformers;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        for (int i = 0, size = pager.getChildCount(); i < size; i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // Each pager child must be a ViewGroup whose first child is the
            // FrameLayoutWithPosition tagged by ChannelPagerAdapter.
            FrameLayoutWithPosition child = (FrameLayoutWithPosition) page.getChildAt(0);
            // This is the page's distance from the current scroll point in pages; e.g. stored
            // position 3 while at page 2 with offset 0.25 gives 0.75, and 0 means the page is
            // centered.
            final float pagePosition = child.getPosition() - position - positionOffset;
            for (int j = 0; j < transformers.size(); j++) {
                transformers.get(j).transformPage(page, pagePosition);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
