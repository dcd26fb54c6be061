/*
 * Measures an ImageView at 80% of the height offered by the parent and sets the width from the
 * drawable's aspect ratio.
 */
package com.cyratia.imbeam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView sized to 80% of the available height, keeping the drawable's
 * aspect ratio
 *
 */
public class FullscreenImage extends ImageView {

	public FullscreenImage(Context context) {
		super(context);
	}

	public FullscreenImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FullscreenImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = 0;
		int height = 0;

		// Both values start at 0, so the else branch runs. A height spec of 1000 gives 800, and a
		// 400 x 600 drawable then gets width 400 * 800 / 600 = 533. A drawable with nonzero
		// intrinsic height must be set.
		if(height > width){
			width = (int) (MeasureSpec.getSize(widthMeasureSpec) * .8);
			height = getDrawable().getIntrinsicHeight() * width / getDrawable().getIntrinsicWidth();
		} else{
			height = (int) (MeasureSpec.getSize(heightMeasureSpec) * .8);
			width = getDrawable().getIntrinsicWidth() * height / getDrawable().getIntrinsicHeight();
		}

		setMeasuredDimension(width, height);

	}

}
