/*
 * Draws a vertical progress bar with a percentage label above it and a caption below it. The
 * constructor reads attributes for colours, text, text size, progress and max. onMeasure then sets
 * the geometry fields that onDraw reads, so drawing depends on a measure pass having run. The
 * height is split into a 15% label band, a 70% bar and a 15% caption band. The fill is a rounded
 * rectangle that grows upward from the bar's bottom and is painted with a two-colour gradient.
 */
package com.evnotec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evnotec.app.R;

import java.util.Locale;

public class VerticalProgressBar extends View {

	private Paint paint;
	private RectF barRect;
	private float barHeight, barWidth, contentHeight, contentWidth;
	/**
	 * textSize is in sp and goes through DensityUtils.sp2px before use.
	 */
	private int textSize = 9, textColor = Color.parseColor("#979797"), barColor = Color.parseColor("#2E2E2E"),
			progress = 0, maxProgress = 100;
	/**
	 * These insets are the view's own and are separate from the View padding normalised in
	 * onMeasure.
	 */
	private float edgeInset = 1.0f, padding = 1.0f, topOffset, bottomOffset;
	/**
	 * Start and end colours of the fill gradient; both can be overridden by attributes.
	 */
	private int gradientColors[] = { Color.argb(255, 88, 164, 238), Color.argb(255, 46, 107, 216) };
	private String text;

	public VerticalProgressBar(Context context) {
		this(context, null);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("ResourceType")
	public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalProgressBar, defStyle, 0);

		textColor = a.getColor(R.styleable.VerticalProgressBar_vpb_textColor, textColor);
		// Without the caption attribute the caption is empty.
		text = a.getString(R.styleable.VerticalProgressBar_vpb_text);
		if (text == null) text = "";
		textSize = a.getInt(R.styleable.VerticalProgressBar_vpb_textSize, textSize);
		progress = a.getInt(R.styleable.VerticalProgressBar_vpb_progress, progress);
		maxProgress = a.getInt(R.styleable.VerticalProgressBar_vpb_max, maxProgress);
		barColor = a.getColor(R.styleable.VerticalProgressBar_vpb_progressBackground, barColor);
		gradientColors[0] = a.getColor(R.styleable.VerticalProgressBar_vpb_gradientStartColor, gradientColors[0]);
		gradientColors[1] = a.getColor(R.styleable.VerticalProgressBar_vpb_progressEndColor, gradientColors[1]);
		a.recycle();

		initDrawingObjects();
	}

	private void initDrawingObjects() {
		barRect = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int barWidthDp = 16;
		int barHeightDp = 100;

		// Every side gets the largest padding; for example, left 4 and top 10 become 10 on all
		// four sides.
		int max = Math.max(Math.max(getPaddingLeft(), getPaddingTop()), Math.max(getPaddingRight(), getPaddingBottom()));
		setPadding(max, max, max, max);

		// The default size is 16 by 100 dp, adjusted by resolveSize to fit the parent's measure
		// specs.
		int measuredWidth = resolveSize(DensityUtils.dp2px(barWidthDp), widthMeasureSpec);
		int measuredHeight = resolveSize(DensityUtils.dp2px(barHeightDp), heightMeasureSpec);
		// Width grows to fit the caption, measured in pixels with the text size onDraw uses.
		int widthWithCaption = Math.max(measuredWidth, measureTextWidth(text, paint));
		setMeasuredDimension(widthWithCaption, measuredHeight);

		contentWidth = getMeasuredWidth() - padding * 2;

		contentHeight = getMeasuredHeight() - padding * 2;

		// barWidth is the width before widening for the caption, so a wide caption centres a
		// narrower bar. For example, contentWidth 60 and barWidth 40 put the track at about 10
		// pixels in from each side.
		barWidth = measuredWidth;
		// With a 200-pixel height and padding 1, contentHeight is 198, giving 29.7 for the label
		// band, 138.6 for the bar and 29.7 for the caption band.
		topOffset = contentHeight * 0.15f;
		bottomOffset = contentHeight * 0.15f;
		barHeight = contentHeight * 0.7f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the content width as the corner radius makes the bar's ends fully rounded.
		int radius = (int) (contentWidth / 2);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(DensityUtils.sp2px(textSize));
		paint.setTextAlign(Paint.Align.CENTER);
		// Integer arithmetic: progress 37 with max 50 gives 3700 / 50 = 74, drawn as "74%". Its
		// baseline sits three quarters of the way down the top band.
		canvas.drawText(String.format(Locale.getDefault(), "%s%%", progress * 100 / maxProgress),
				contentWidth / 2 + padding, padding + topOffset / 4 * 3,
				paint);
		canvas.drawText(text, contentWidth / 2 + padding,
				padding + contentHeight - bottomOffset / 4, paint);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(barColor);

		barRect.set(padding + (contentWidth - barWidth) / 2, padding + topOffset, contentWidth - padding
				- (contentWidth - barWidth) / 2, barHeight - padding + topOffset);
		canvas.drawRoundRect(barRect, radius, radius, paint);

		// Progress 0 or 1, and any negative value, draws only the empty track.
		if (progress <= 1) {
			return;
		}

		// The fill height and the gradient both use this ratio to maxProgress.
		float progressPercentage = (float) progress / maxProgress * 1.0f;
		// Below 10, the fill is narrowed on each side by barWidth / progress. For example,
		// progress 4 with barWidth 40 takes 10 off each side. From 10 up, the fill spans the bar
		// minus edgeInset.
		if (progress < 10) {
			barRect.set(edgeInset + (contentWidth - barWidth) / 2 + (float) 1 / progress * barWidth, topOffset + barHeight
					- progressPercentage * barHeight, contentWidth - edgeInset - (contentWidth - barWidth) / 2
					- barWidth * (1.0f / progress), topOffset + barHeight - edgeInset);
		} else {
			barRect.set(edgeInset + (contentWidth - barWidth) / 2, topOffset + barHeight
					- progressPercentage * barHeight, contentWidth - edgeInset - (contentWidth - barWidth) / 2,
					topOffset + barHeight - edgeInset);
		}

		Shader shader = createGradient(progressPercentage, gradientColors);

		// The shader is cleared after use so later text and track drawing use plain colours again.
		paint.setShader(shader);
		canvas.drawRoundRect(barRect, radius, radius, paint);
		paint.setShader(null);

	}

	public void setProgress(final int newProgress) {
		// Only values above maxProgress are capped; lower values are stored as given.
		// postInvalidate lets this be called from a non-UI thread.
		progress = newProgress > maxProgress ? maxProgress : newProgress;
		postInvalidate();

	}

	private LinearGradient createGradient(float progressPercentage, int[] colors) {
		// The gradient's end x is scaled by the fill ratio. The colour stops at 0.5 and 1.0 keep
		// the start colour solid over the first half, and CLAMP extends the end colours beyond the
		// line.
		return new LinearGradient(
				edgeInset,
				edgeInset,
				(contentWidth - edgeInset) * progressPercentage,
				barHeight - edgeInset,
				colors,
				new float[] { 0.5f, 1.0f },
				Shader.TileMode.CLAMP
		);
	}

	private int measureTextWidth(String text, Paint paint) {
		Rect bounds = new Rect();
		// This changes the shared paint's text size as a side effect, before onDraw sets it again.
		paint.setTextSize(DensityUtils.sp2px(textSize));
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

}
