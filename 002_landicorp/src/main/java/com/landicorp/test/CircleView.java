/*
 * Draws one blue circle of radius 10 pixels at the public centerX and centerY, which start at (20,
 * 20).
 */
package com.landicorp.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CircleView extends View{
	
	/**
	 * Changing the center does not redraw by itself; callers must call invalidate().
	 */
	public float centerX = 20.0f;
	public float centerY = 20.0f;
	Paint paint;

	public CircleView(Context context) {
		super(context);
		paint = new Paint();
		paint.setColor(Color.BLUE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawCircle(centerX, centerY, 10, paint);
	}
	
}
