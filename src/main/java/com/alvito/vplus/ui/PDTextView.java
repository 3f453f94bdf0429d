/*
 * A TextView that ignores the size its parent offers and measures itself against fixed limits, so
 * its layout does not depend on the container.
 */
package com.alvito.vplus.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

class PDTextView extends TextView 
{
	public PDTextView(Context context)
	{
	     super(context);
	}
    public PDTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public PDTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // full display width, height capped at 100px
        final int widthSize = getResources().getDisplayMetrics().widthPixels;
        final int heightSize = 100;
        
        // EXACTLY forces the width to the display width even when the parent is narrower, while
        // AT_MOST lets text shorter than 100 pixels wrap its height.
        final int width = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        super.onMeasure(width, height);
    }
           
}
