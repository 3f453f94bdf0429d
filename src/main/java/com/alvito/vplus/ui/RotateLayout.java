/*
 * Places its single child at the child's own measured size, centred, and turns it with view
 * rotation, which leaves layout sizes untouched. That is why onMeasure swaps the specs and the
 * reported size. setOrientation normalises the angle, keeps it for onMeasure and requests a new
 * layout.
 */
package com.alvito.vplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one child and shows it turned anticlockwise by the angle given to setOrientation, taken
 * modulo 360. At 90 and 270 degrees the child is measured with width and height swapped.
 */
public class RotateLayout extends ViewGroup implements Rotatable
{
	/**
	 * Always in 0..359; starts at 0.
	 */
	private int mOrientation;

	public RotateLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A child must be present: with none, getChildAt(0) is null.
		View child = getChildAt(0);
		if (mOrientation % 180 == 0)
		{
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		else
		{
			// At 90 degrees a child measured 200 wide and 50 high makes this layout 50 wide and
			// 200 high, the area it covers once turned.
			measureChild(child, heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(child.getMeasuredHeight(), child.getMeasuredWidth());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		View child = getChildAt(0);
		int width = child.getMeasuredWidth();
		int height = child.getMeasuredHeight();
		// Centred in this layout, so turning about its own centre keeps it inside.
		int childLeft = (right - left - width) / 2;
		int childTop = (bottom - top - height) / 2;
		child.layout(childLeft, childTop, childLeft + width, childTop + height);
	}

	public void setOrientation(int orientation, boolean animation)
	{
		// Brings any int into 0..359, so -90 becomes 270 and 450 becomes 90.
		orientation = ((orientation % 360) + 360) % 360;
		// An unchanged angle neither animates nor relayouts.
		if (orientation == mOrientation)
			return;
		mOrientation = orientation;
		View child = getChildAt(0);
		if (animation)
			child.animate().rotation(-orientation).setDuration(300);
		else
			child.setRotation(-orientation);
		// Needed because the swap in onMeasure depends on the new angle.
		requestLayout();
	}
}
