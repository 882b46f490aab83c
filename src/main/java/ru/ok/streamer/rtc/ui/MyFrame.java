/*
 * Frame whose height is set to 282 dp in portrait and 300 dp in any other orientation each time
 * onConfigurationChanged runs.
 */
package ru.ok.streamer.rtc.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class MyFrame extends FrameLayout {

	public MyFrame(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Changes the existing LayoutParams in place, so the view must already have layout params
		// when this is called, as it does after CallDialog inflates it.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getLayoutParams().height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 282, getResources().getDisplayMetrics());
		} else {
			getLayoutParams().height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		}
	}
}
