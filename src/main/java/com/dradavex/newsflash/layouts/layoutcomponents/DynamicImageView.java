/*
 * Sizes the image view so its drawable keeps its aspect ratio at the width the parent offers. It
 * then shrinks both sides in 5% steps until the height fits within 95% of the display height.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dradavex.newsflash.NewsFlash;

public class DynamicImageView extends ImageView
{
	public DynamicImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable d = getDrawable();
		if (d != null)
		{
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Height follows the drawable's proportions: for example, width 600 with a 400x200
			// drawable gives a height of 300.
			int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
			
			Activity activity = NewsFlash.getInstance().getActivity();
			int winHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
			double threshold = 0.95;
			
			// Make sure the height/width is smaller than the screen
			while (height > winHeight * threshold)
			{
				// Compound assignment truncates each product to an int, so width and height shrink
				// together on every pass.
				height *= threshold;
				width *= threshold;				
			}			
			
			setMeasuredDimension(width, height);
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
