/*
 * Draws three concentric discs at 80%, 65% and 50% of the largest radius that fits. Each disc lies
 * over a faint stroked ring of the same size that casts a shadow shifted 20 pixels upward.
 * Attributes read at construction set colour, stroke widths, fill style and shadow, onSizeChanged
 * then fixes the centre and radius, and onDraw passes the canvas to drawRings. drawRings restyles
 * the one shared Paint through setPaint before each of its six circles, so the paint state from
 * initPaint is replaced on the first draw.
 */
package com.evnotec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.evnotec.app.R;
import com.evnotec.utils.EffectHelper;

public class ShadowRotate extends View {
    private Paint paint;

    private Point center;
    /**
     * Half the smaller side, set in onSizeChanged; every ring size is a fraction of it.
     */
    private float radius;

    private int color;
    private float strokeWidth;
    private float shadowRadius;
    private int shadowColor;
    private float shadowStrokeWidth;
    /**
     * Turned into a Paint.Style by EffectHelper in initPaint.
     */
    private int style;

    public ShadowRotate(Context context) {
        this(context, null);
    }

    public ShadowRotate(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowRotate(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ShadowRotate);
        readAttributes(attr);
        // initPaint reads color, strokeWidth and style, so the attributes must be read first.
        initPaint();
    }

    private void readAttributes(TypedArray attr) {
        // These floats are pixel values; the shadow blur defaults to 40.
        shadowRadius = attr.getFloat(R.styleable.ShadowRotate_sr_shadowRadius, 40);
        color = attr.getColor(R.styleable.ShadowRotate_sr_color, Color.WHITE);
        shadowColor = attr.getColor(R.styleable.ShadowRotate_sr_shadowColor, Color.parseColor("#CC000000"));
        strokeWidth = attr.getFloat(R.styleable.ShadowRotate_sr_strokeWidth, 1);
        style = attr.getInt(R.styleable.ShadowRotate_sr_fillStyle, 1);
        shadowStrokeWidth = attr.getFloat(R.styleable.ShadowRotate_sr_shadowStrokeWidth, 1);
        attr.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(EffectHelper.toPaintStyle(style));
        center = new Point();
        // The shadow layers set in setPaint need this software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fallback of 120dp, clamped by resolveSize before measureDimension applies the mode rules
        // again.
        int desiredWidth = resolveSize(DensityUtils.dp2px(120), widthMeasureSpec);
        int desiredHeight = resolveSize(DensityUtils.dp2px(120), heightMeasureSpec);
        int width = measureDimension(widthMeasureSpec, desiredWidth);
        int height = measureDimension(heightMeasureSpec, desiredHeight);
        setMeasuredDimension(width, height);
    }

    private int measureDimension(int measureSpec, int desiredSize) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);

        // UNSPECIFIED takes the desired size, AT_MOST the smaller of the two and EXACTLY the
        // parent's size; AT_MOST 200 with a desired 300 gives 200.
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desiredSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            // Integer division, so a width of 301 puts the centre at 150.
            center.x = w / 2;
            center.y = h / 2;
            // Taking the smaller half keeps every ring inside a non-square view.
            radius = Math.min(center.x, center.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRings(canvas);
    }

    /**
     * 设置paint
     *
     * @param type 指定绘制的形状
     */
    private void setPaint(int type) {
        // reset also drops the previous shadow layer, so each type sets its full style again.
        paint.reset();
        paint.setAntiAlias(true);       //设置抗锯齿
        paint.setStrokeCap(Paint.Cap.ROUND);
        switch (type) {
            case 0:
                //外阴影
                paint.setColor(Color.parseColor("#1A000000"));
                paint.setStrokeWidth(shadowStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                //阴影必须关闭硬件加速
                paint.setShadowLayer(shadowRadius, 0, -20, shadowColor);
                break;
            case 1:
                //外圆
                paint.clearShadowLayer();
                paint.setMaskFilter(null);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL);
                break;
            case 2:
                //中阴影
                paint.setColor(Color.parseColor("#1A000000"));
                paint.setStrokeWidth(shadowStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                //阴影必须关闭硬件加速
                paint.setShadowLayer(shadowRadius, 0, -20, shadowColor);
                break;
            case 3:
                //中圆
                paint.clearShadowLayer();
                paint.setMaskFilter(null);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL);
                break;
            // Handles type 4 and any unlisted type; case 5 below is still matched even though it
            // follows default.
            default:
                //内阴影
                paint.setColor(Color.parseColor("#1A000000"));
                paint.setStrokeWidth(shadowStrokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                //阴影必须关闭硬件加速
                paint.setShadowLayer(shadowRadius, 0, -20, shadowColor);
                break;
            case 5:
                //内圆
                paint.clearShadowLayer();
                paint.setMaskFilter(null);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL);
                break;
        }
    }

    /**
     * 绘制圆圈
     */
    private void drawRings(Canvas canvas) {
        // Each shadow ring comes first so the filled disc of the same radius covers its inner part
        // and leaves the shadow outside; larger rings go first so smaller ones stay on top.
        setPaint(0);    //外阴影
        canvas.drawCircle(center.x, center.y, radius * 0.8f, paint);
        setPaint(1);    //外圆
        canvas.drawCircle(center.x, center.y, radius * 0.8f, paint);
        setPaint(2);    //中阴影
        canvas.drawCircle(center.x, center.y, radius * 0.65f, paint);
        setPaint(3);    //中圆
        canvas.drawCircle(center.x, center.y, radius * 0.65f, paint);
        setPaint(4);    //内阴影
        canvas.drawCircle(center.x, center.y, radius * 0.5f, paint);
        setPaint(5);    //内圆
        canvas.drawCircle(center.x, center.y, radius * 0.5f, paint);
    }
}
