/*
 * Draws a rounded card with a text label, adding a blurred shadow and a different fill colour when
 * selected. The constructor reads the styled attributes and then builds three paints from them.
 * onMeasure picks the size and derives the label position and both rectangles from it, so onDraw
 * depends on a measure pass having run first. setSelected stores the flag and invalidates, and
 * onDraw then picks the branch.
 */
package com.evnotec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evnotec.app.R;
import com.evnotec.utils.EffectHelper;

public class MyCardView extends View {

    private Paint backgroundPaint;
    private Paint shadowPaint;
    private Paint textPaint;

    /**
     * Set through setSelected and read only by onDraw to choose between the selected look and the
     * plain look.
     */
    private boolean selected;//是否被选中

    private String text;
    /**
     * Default label size, replaced by the mcv_textSize attribute when present and copied into
     * textPaint by initPaints.
     */
    private int textSize = DensityUtils.sp2px(16);
    private int textColor;
    private int backgroundColor;
    private int selectedColor;

    private float cornerRadius;
    private float shadowRadius;
    private float shadowOffsetY;
    private int shadowColor;

    /**
     * Built in onMeasure from the measured size, so both rectangles stay null until the first
     * measure pass.
     */
    private RectF shadowRect;
    private RectF backgroundRect;

    /**
     * Baseline origin for drawText, recomputed on every measure.
     */
    private Point textPosition;


    public MyCardView(Context context) {
        this(context, null);
    }

    public MyCardView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // readAttributes must run before initPaints, because the paints copy the colours, size and
        // shadow values that it reads.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MyCardView);
        readAttributes(attributes);
        initPaints();
    }

    private void readAttributes(TypedArray attributes) {
        text = attributes.getString(R.styleable.MyCardView_mcv_text);
        // Keeps text non-null for the width measurement in onMeasure and for drawText.
        if (text == null) text = "";
        textSize = attributes.getInt(R.styleable.MyCardView_mcv_textSize, textSize);
        textColor = attributes.getColor(R.styleable.MyCardView_mcv_textColor, 0XFFFFFFFF);
        backgroundColor = attributes.getColor(R.styleable.MyCardView_mcv_color, Color.parseColor("#D8D8D8"));
        selectedColor = attributes.getColor(R.styleable.MyCardView_mcv_colorSelected, Color.parseColor("#F26522"));
        cornerRadius = attributes.getFloat(R.styleable.MyCardView_mcv_cornerRadius, 8f);
        shadowRadius = attributes.getFloat(R.styleable.MyCardView_mcv_shadowRadius, 10f);
        // Read as a dimension, so units resolve to pixels, while the corner and shadow radii are
        // read as plain floats.
        shadowOffsetY = attributes.getDimension(R.styleable.MyCardView_mcv_shadowY, 12f);
        shadowColor = attributes.getColor(R.styleable.MyCardView_mcv_shadowColor, Color.parseColor("#1AFF1313"));
        // Must come after the last read, because the array cannot be used once recycled.
        attributes.recycle();
    }


    private void initPaints() {
        //背景画笔
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        //文字画笔
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);
        //阴影画笔
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setShadowLayer(shadowRadius, 0, shadowOffsetY, shadowColor);
        // The shadow layer and the blur mask both use shadowRadius, and the layer is shifted down
        // by shadowOffsetY.
        shadowPaint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
        //文本位置
        textPosition = new Point();
        // BlurMaskFilter is not applied by hardware-accelerated drawing, so the view uses a
        // software layer to keep the shadow blurred.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //推荐大小
        int newWidth = resolveSize(DensityUtils.dp2px(110), widthMeasureSpec);
        // Preferred size is 110 by 60 dp, clamped by resolveSize to the parent's spec.
        int newHeight = resolveSize(DensityUtils.dp2px(60), heightMeasureSpec);
        //测量大小
        int measureWidth = measureSize(widthMeasureSpec, newWidth);
        int measureHeight = measureSize(heightMeasureSpec, newHeight);
        setMeasuredDimension(measureWidth, measureHeight);

        // Centres the label, for example width 300 with a text width of 80 gives x = 150 - 40 =
        // 110.
        textPosition.x = measureWidth / 2 - EffectHelper.measureText(textPaint, text) / 2;
        // Places the baseline slightly above centre, for example height 150 with shadowOffsetY 12
        // gives 75 - 3 = 72.
        textPosition.y = (int) (measureHeight / 2 - shadowOffsetY / 4);
        // Leaves 2 × shadowOffsetY below the card for the shadow, for example 300 by 150 with
        // offset 12 gives (5, 5, 295, 126). The shadow rectangle is one pixel wider on each side.
        backgroundRect = createRect(5, 5, measureWidth - 5, measureHeight - 2 * shadowOffsetY);
        shadowRect = createRect(4, 5, measureWidth - 4, measureHeight - 2 * shadowOffsetY);
    }

    private int measureSize(int measureSpec, int newSize) {
        int measuredSize;
        int measureMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY returns the spec size, AT_MOST returns the smaller value, UNSPECIFIED returns
        // the preferred size, and any other mode returns 0.
        switch (measureMode) {
            case MeasureSpec.EXACTLY:
                measuredSize = specSize;
                break;
            case MeasureSpec.AT_MOST:
                measuredSize = Math.min(specSize, newSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                measuredSize = newSize;
                break;
            default:
                measuredSize = 0;
                break;
        }
        return measuredSize;
    }

    private RectF createRect(float left, float top, float right, float bottom) {
        return new RectF(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //根据是否选中绘制
        if (selected) {//如果被选中
            //绘制阴影
            canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
            //绘制选中颜色
            backgroundPaint.setColor(selectedColor);
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        } else {
            // backgroundPaint is shared between the two states, so its colour is reset here after
            // a selected draw has changed it.
            backgroundPaint.setColor(backgroundColor);
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        }
        //正式绘制
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        // text comes from an optional attribute; without it the label is empty.
        canvas.drawText(text, textPosition.x, textPosition.y, textPaint);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Keeps the local flag in step with View's selected state, and invalidate triggers onDraw
        // to repaint.
        this.selected = selected;
        invalidate();
    }
}
