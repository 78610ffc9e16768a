/*
 * A SurfaceView subclass that adds three protected fields for subclasses. Its constructors pass
 * straight through to SurfaceView's matching ones.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class lsSurfaceView extends SurfaceView 
{
	protected float scaleRatio;
	protected int surfaceWidth;
	protected int surfaceHeight;
	
	public lsSurfaceView(Context context)
	{
		super(context);
	}
	public lsSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public lsSurfaceView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
