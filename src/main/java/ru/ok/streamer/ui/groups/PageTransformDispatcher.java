/*
 * On every scroll callback, walks each child page the pager currently holds, computes how far that
 * page sits from the scroll position, and hands the page and offset to each transformer in list
 * order. Each child must be a ViewGroup whose first child is a FrameLayoutWithPosition, or the
 * casts throw.
 */
package ru.ok.streamer.ui.groups;

import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

public final class PageTransformDispatcher implements ViewPager.OnPageChangeListener {
	final ViewPager pager;
	final List<ViewPager.PageTransformer> transformers;

	public PageTransformDispatcher(ViewPager pager, List<ViewPager.PageTransformer> transformers) {
		this.pager = pager;
		this.transformers = transformers;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		for (int i = 0, childCount = pager.getChildCount(); i < childCount; i++) {
			ViewGroup child = (ViewGroup) pager.getChildAt(i);

			// Offset of this page from the current scroll position.
			FrameLayoutWithPosition scaleAnchor = (FrameLayoutWithPosition) child.getChildAt(0);
			int childPosition = scaleAnchor.getPosition();

			// Example: page 3 while scrolled at position 2 with offset 0.25 gives 0.75; 0 means
			// the page is aligned with the current scroll position.
			float itemOffset = childPosition - position - positionOffset;

			for (int j = 0; j < transformers.size(); j++) {
				transformers.get(j).transformPage(child, itemOffset);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
	}
}
