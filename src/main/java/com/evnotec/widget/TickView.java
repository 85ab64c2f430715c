/*
 * Draws a fixed blue check mark with a 6-pixel anti-aliased stroke at hard-coded pixel
 * coordinates, ignoring the view's size and padding.
 */
package com.evnotec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class TickView extends View {
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path tickPath = new Path();

	public TickView(Context context) {
		super(context);
		initPaint();
	}

	public TickView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TickView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke goes from (100,100) down to (140,140) and up to (220,60), so the view needs
		// about 220 by 140 pixels, plus half the stroke width, to show it in full.
		tickPath.moveTo(100, 100);
		tickPath.lineTo(140, 140);
		tickPath.lineTo(220, 60);
		canvas.drawPath(tickPath, strokePaint);
	}

	/**
	 * Called from every constructor, so all inflation paths get the same paint.
	 */
	private void initPaint() {
		strokePaint.setColor(Color.BLUE);
		strokePaint.setStrokeWidth(6);
		strokePaint.setStyle(Paint.Style.STROKE);
	}
}
