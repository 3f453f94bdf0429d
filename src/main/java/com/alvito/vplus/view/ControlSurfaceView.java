/*
 * Passes every finger lift to each registered TapListener in the order they were added. Movement
 * and duration are not checked, so a drag that ends on the view also counts.
 */
package com.alvito.vplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view over the camera preview that tells its listeners of each tap.
 */
public class ControlSurfaceView extends View
{
	public interface TapListener
	{
		void onTap(MotionEvent event);
	}

	private final List<TapListener> tapListeners = new ArrayList<TapListener>();

	public ControlSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void addTapListener(TapListener listener)
	{
		tapListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			for (TapListener listener : tapListeners)
				listener.onTap(event);
		}
		// Returning true for every event, ACTION_DOWN included, is what brings the later ACTION_UP
		// to this view.
		return true;
	}
}
