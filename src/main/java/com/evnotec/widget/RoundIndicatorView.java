/*
 * Renders a circular gauge: a filled backdrop disc, a full-circle track, a small half-arc near the
 * bottom, a gradient progress arc tipped with a dot, a unit label, and in the centre either the
 * current value or a charging label. Attributes are read once at construction, and onMeasure then
 * fixes the square size, the centre, the radius and the two bounding rectangles that onDraw relies
 * on. onDraw restyles the single shared Paint through applyPaintStyle before every shape, because
 * each of those calls resets it. setCurrentValue and setUnit change state and request a redraw,
 * and values become degrees through valueToAngle.
 */
package com.evnotec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.evnotec.app.R;

import java.util.Locale;

public class RoundIndicatorView extends View {
    private Paint paint;

    /**
     * Square that the track and progress arc are drawn in, inset from the padding by half the
     * stroke width; set in onMeasure.
     */
    private RectF arcBounds;

    /**
     * Narrower rectangle across the lower part of arcBounds; its upper half holds the small arc
     * and its centre anchors the unit text.
     */
    private RectF textBounds;

    private Rect textRect;

    /**
     * Shown value; the progress arc and end dot are drawn only while it exceeds 0.1.
     */
    private float currentValue = 0;

    private float minValue;

    private float maxValue;

    private int sweepAngle;

    private int strokeColor;

    private int fillColor;

    private int startAngle;

    private int strokeWidth;

    private int progressWidth;

    /**
     * Starts as the radius attribute, but onMeasure replaces it with half the padded width.
     */
    private int radius;

    private float centerX;

    private float centerY;

    private String unit;

    private int trackWidth;

    /**
     * When true, the centre shows the charging string instead of the numeric value.
     */
    private boolean charging = false;

    public RoundIndicatorView(Context context) {
        this(context, null);
    }

    public RoundIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.RoundIndicatorView);
        // Reads every styleable value and recycles the array, so attr must not be used after this
        // call.
        readAttributes(attr);
        initPaint();
    }

    //初始化属性
    private void readAttributes(TypedArray attr) {
        strokeColor = attr.getColor(R.styleable.RoundIndicatorView_riv_circleColor, Color.WHITE);
        fillColor = attr.getColor(R.styleable.RoundIndicatorView_riv_bgColor, Color.WHITE);
        startAngle = attr.getInt(R.styleable.RoundIndicatorView_riv_startAngle, 130);
        sweepAngle = attr.getInt(R.styleable.RoundIndicatorView_riv_sweepAngle, 280);
        // Widths and radius are read with getInt, so they are plain pixel counts; only the
        // fallbacks are converted from dp.
        strokeWidth = attr.getInt(R.styleable.RoundIndicatorView_riv_roundWidth, DensityUtils.dp2px(10));
        progressWidth = attr.getInt(R.styleable.RoundIndicatorView_riv_progressWidth, DensityUtils.dp2px(4));
        trackWidth = attr.getInt(R.styleable.RoundIndicatorView_riv_ringWidth, DensityUtils.dp2px(2));
        radius = attr.getInt(R.styleable.RoundIndicatorView_riv_radius, 100);
        minValue = attr.getFloat(R.styleable.RoundIndicatorView_riv_minValue, 0);
        maxValue = attr.getFloat(R.styleable.RoundIndicatorView_riv_maxValue, 65);
        currentValue = attr.getFloat(R.styleable.RoundIndicatorView_riv_currentValue, 0);
        // Null when the attribute is absent; setUnit can supply it later.
        unit = attr.getString(R.styleable.RoundIndicatorView_riv_unit);
        attr.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        arcBounds = new RectF();
        textBounds = new RectF();
        textRect = new Rect();
        //设置阴影，阴影需要关闭硬件加速才能使用
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int padding = Math.max(Math.max(getPaddingLeft(), getPaddingTop()), Math.max(getPaddingRight(),
                getPaddingBottom()));
        // Applies the largest of the four paddings to every side so the drawing stays centred in a
        // square.
        setPadding(padding, padding, padding, padding);
        int width = resolveSize(DensityUtils.dp2px(60), widthMeasureSpec);
        // Height always equals width, so the view is square whatever the height spec; a width of
        // 300px gives 300x300.
        int height = width - DensityUtils.dp2px(0);
        setMeasuredDimension(width, height);
        centerX = centerY = getMeasuredWidth() / 2f;
        // With width 300 and padding 10 the radius becomes 140.
        radius = (width - padding * 2) / 2;
        arcBounds.set(padding + strokeWidth / 2f, padding + strokeWidth / 2f, width - padding - strokeWidth / 2f,
                      width - padding - strokeWidth / 2f);    // calculate the RectF of the RingView area
        // Insets both sides by the box width divided by 2.8 and spans the bottom 1/3.5 of its
        // height; for an arc box 280 wide that is x from 100 to 180 over the lowest 80 pixels.
        textBounds.set(arcBounds.left + (arcBounds.right - arcBounds.left) / 2.8f, arcBounds.bottom -
                                                                                   (arcBounds.bottom -
                                                                                    arcBounds.top) /
                                                                                   3.5f, arcBounds
                               .right - (arcBounds.right - arcBounds.left) / 2.8f, arcBounds
                               .bottom);
        paint.setTextSize(DensityUtils.sp2px(10));
        paint.getTextBounds("0", 0, 1, textRect);
    }

    /**
     * 设置paint
     *
     * @param type 指定绘制的形状
     */
    private void applyPaintStyle(int type, Shader shader) {
        // reset clears everything, including an earlier shadow layer, typeface or text size, so
        // cap and anti-aliasing must be set again for each style.
        paint.reset();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        switch (type) {
            // Handles type 0 and any type not listed below.
            default:
                //在RingView内部绘制一个圆，用来阴影
                paint.setColor(fillColor);
                paint.setShader(shader);
                paint.setStyle(Paint.Style.FILL);
                break;
            case 1:
                //在RingView内部绘制一个圆，用来阴影
                paint.setColor(strokeColor);
                paint.setShader(shader);
                paint.setStyle(Paint.Style.FILL);
                break;
            case 2:
                //背景轨道 绘制大圆弧
                paint.setColor(strokeColor);
                // Must follow setColor, which would otherwise overwrite the alpha; 100 of 255
                // leaves the track about 39% opaque.
                paint.setAlpha(100);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(this.trackWidth);
                paint.setShader(shader);
                break;
            case 3:
                //计量表 画圆弧
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(progressWidth);
                // A non-null shader supplies the colours, while the paint's alpha still applies to
                // it.
                paint.setShader(shader);
                // Soft dark shadow around the progress arc; it relies on the software layer set in
                // initPaint.
                paint.setShadowLayer(10, 0, 0, Color.argb(128, 0, 0, 0));
                break;
            case 4:
                //画进度的小圆点
                paint.setColor(0xFF000000);
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(shader);
                break;
            case 5:
                //画单位
                paint.setShader(shader);
                paint.setARGB(0xB3, 0xB6, 0xB6, 0xB6);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT);
                // Integer division: a radius of 140 gives 8sp here, 20sp for the value text and
                // 17sp for the charging text.
                paint.setTextSize(DensityUtils.sp2px(radius / 16));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case 6:
                //画里面的数值
                paint.setShader(shader);
                // Loads the typeface from assets on every draw of the value.
                paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/bauer.ttf"));
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(0xFF, 0xB6, 0xB6, 0xB6);
                paint.setTextSize(DensityUtils.sp2px(radius / 7));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case 7:
                //画里面的值
                paint.setShader(shader);
                paint.setStyle(Paint.Style.FILL);
                paint.setARGB(0xFF, 0xB6, 0xB6, 0xB6);
                paint.setTextSize(DensityUtils.sp2px(radius / 8));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        //绘制有质感的外观
        applyPaintStyle(0, null);
        // Disc 30 pixels larger than the radius, drawn first so every later shape sits on top of
        // it.
        canvas.drawCircle(centerX, centerY, radius + 30, paint);
        //绘制背景轨道
        applyPaintStyle(2, null);
        canvas.drawArc(arcBounds, 0, 360, false, paint);
        // Angles run clockwise from three o'clock, so 180 through 360 is the upper half of
        // textBounds, a small arc above the unit label.
        canvas.drawArc(textBounds, 180, 180, false, paint);
        if (currentValue > 0.1) {
            //绘制进度条
            applyPaintStyle(3, createSweepGradient());
            canvas.drawArc(arcBounds, startAngle, valueToAngle(currentValue), false, paint);
            //绘制末端的小圆点
            float[] p = computePointOnArc(radius - strokeWidth / 2f, startAngle + valueToAngle(currentValue));
            applyPaintStyle(4, createRadialGradient(p[0], p[1]));
            // Dot diameter equals strokeWidth, wider than the progress stroke with the default
            // widths of 10dp and 4dp.
            canvas.drawCircle(p[0], p[1], strokeWidth / 2f, paint);
        }
        //绘制中间的单位“MPH”
        applyPaintStyle(5, null);
        // drawText takes a baseline, so the label's baseline sits at the vertical middle of
        // textBounds and CENTER alignment centres it horizontally.
        canvas.drawText(unit, textBounds.left + (textBounds.right - textBounds.left) / 2,
                        textBounds.bottom - (textBounds.bottom - textBounds.top) / 2, paint);
        if (charging) {
            //绘制中间的充电文字
            applyPaintStyle(7, null);
            canvas.drawText(getResources().getString(R.string.ischarging), centerX, centerY, paint);
        } else {
            //绘制中间的属性值    bauer fonts
            applyPaintStyle(6, null);
            // One decimal in the device locale, so 12.34 shows as 12.3, or 12,3 where a comma is
            // the decimal mark; the baseline is pushed down by strokeWidth.
            canvas.drawText(String.format(Locale.getDefault(), "%.1f", currentValue), centerX, centerY + strokeWidth,
                            paint);
        }

    }

    /**
     * 绘制进度条的渐变效果
     */
    private SweepGradient createSweepGradient() {
        // Colour stops sit at 0, at half and at the full fraction of the circle the progress
        // covers; with 140 degrees of progress they are 0, 0.194 and 0.389, so the gradient ends
        // where the arc ends.
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY,
                                                        new int[]{Color.argb(200, 174, 78, 35),
                                                                  Color.argb(200, 67, 102, 216),
                                                                  Color.argb(200, 255, 255, 255)},
                                                        new float[]{0,
                                                                    valueToAngle(currentValue) / 360.0f / 2.0f,
                                                                    valueToAngle(currentValue) / 360.0f});
        Matrix matrix = new Matrix();
        // A sweep gradient starts at three o'clock, so rotating it by startAngle - 1 puts its
        // first stop one degree before the arc's start.
        matrix.setRotate(startAngle - 1, centerX, centerY);
        sweepGradient.setLocalMatrix(matrix);
        return sweepGradient;
    }

    /**
     * 绘制末端小圆点的渐变效果
     */
    private RadialGradient createRadialGradient(float x, float y) {
        //画小圆形
        return new RadialGradient(x, y, strokeWidth / 2f,
                                  new int[]{0xFFFFFFFF, 0x50FFFFFF},
                                  new float[]{0.4f, 1.0f},
                                  Shader.TileMode.CLAMP);
    }

    /**
     * 根据角度计算圆周上某个点的坐标
     */
    private float[] computePointOnArc(float distance, float angle) {
        float[] point = new float[2];
        double radian = Math.toRadians(angle);
        // Each branch amounts to x = centerX + cos(angle)*distance and y = centerY +
        // sin(angle)*distance with y growing downward, matching Canvas arc angles.
        if (angle < 90) {
            point[0] = (float)(centerX + Math.cos(radian) * distance);
            point[1] = (float)(centerY + Math.sin(radian) * distance);
        } else if (angle == 90) {
            point[0] = centerX;
            point[1] = centerY + distance;
        } else if (angle > 90 && angle < 180) {
            radian = (180 - angle) * Math.PI / 180.0;
            point[0] = (float)(centerX - Math.cos(radian) * distance);
            point[1] = (float)(centerY + Math.sin(radian) * distance);
        } else if (angle == 180) {
            point[0] = centerX - distance;
            point[1] = centerY;
        } else if (angle > 180 && angle < 270) {
            radian = (angle - 180) * Math.PI / 180.0;
            point[0] = (float)(centerX - Math.cos(radian) * distance);
            point[1] = (float)(centerY - Math.sin(radian) * distance);
        } else if (angle == 270) {
            point[0] = centerX;
            point[1] = centerY - distance;
        } else {
            // Also covers angles of 360 and above: for 410 (130 + 280) the angle used is -50
            // degrees, giving cos 50 to the right and sin 50 downward, the same point as 50
            // degrees.
            radian = (360 - angle) * Math.PI / 180.0;
            point[0] = (float)(centerX + Math.cos(radian) * distance);
            point[1] = (float)(centerY - Math.sin(radian) * distance);
        }
        return point;
    }

    /**
     * 把值转换成角度
     */
    private float valueToAngle(float value) {
        // Proportional from zero up to maxValue: with the defaults 280 and 65, a value of 32.5
        // maps to 140 degrees.
        return (sweepAngle * value * 1.0f) / maxValue;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float value, boolean isCharging) {
        // The charging flag is stored even when the value is unchanged or rejected, and a change
        // of it alone redraws the centre.
        if (charging != isCharging) invalidate();
        charging = isCharging;
        // An equal value returns without a redraw beyond any charging change above.
        if (currentValue == value) {
            return;
        } else if (value < minValue || value > maxValue) {
            return;
        } else {
            currentValue = value;
            invalidate();
        }
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

}
