/*
 * Draws a square widget of three concentric white discs, each sitting on a blurred shadow ring.
 * onMeasure derives a square size from the width spec, sets the center and outer radius, and
 * rebuilds the paints. onDraw then paints each layer as a blurred stroke ring followed by a filled
 * disc, largest first, so the smaller discs stack on top. createRect supplies the ring bounds,
 * shifted by offsetX and offsetY.
 */
package com.evnotec.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ConCircle extends View {
    private Paint strokePaint;
    private int size;
    private int shadowColor = Color.parseColor("#1A000000");
    private float blurRadius = 30.0f;
    private float padding = 0f;
    private Paint fillPaint;
    private float offsetX = 0;
    private float offsetY = 0;
    private Paint glowPaint;
    private Center center = new Center();
    private float radius;
    private float margin = DensityUtils.dp2px(15);

    public ConCircle(Context context) {
        this(context, null);
    }

    public ConCircle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConCircle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // Software layering is needed because hardware acceleration does not render shadow layers
        // on shapes or BlurMaskFilter.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        // FILL_AND_STROKE with an 8dp stroke makes each disc reach half the stroke width beyond
        // its radius.
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeWidth(DensityUtils.dp2px(8));
        fillPaint.setAntiAlias(true);
        fillPaint.setShadowLayer(5f, 0f, 2f, shadowColor);

        glowPaint = new Paint();
        glowPaint.setColor(Color.WHITE);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        glowPaint.setStrokeWidth(DensityUtils.dp2px(8));
        glowPaint.setAntiAlias(true);
        glowPaint.setShadowLayer(5f, 0f, 2f, shadowColor);

        strokePaint = new Paint();
        // The ring uses the shadow color, so it matches the disc shadows.
        strokePaint.setColor(shadowColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtils.dp2px(8));
        strokePaint.setAntiAlias(true);
        // An OUTER blur paints only the haze outside the stroke, giving a soft halo.
        strokePaint.setMaskFilter(getMaskFilter());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width spec is read, and 320dp is offered when the parent leaves the width open.
        // The height follows the width, so the view stays square.
        size = resolveSize(DensityUtils.dp2px(320), widthMeasureSpec);
        setMeasuredDimension(size, size - DensityUtils.dp2px(0));

        // size / 2 is integer division, so an odd size such as 301 puts the center at 150.
        center.centerX = size / 2;
        center.centerY = size / 2;
        // margin keeps the outermost stroke and its blur inside the view bounds.
        radius = (size / 2) - margin;

        // The paints are rebuilt on every measure pass, replacing the ones made at construction.
        initPaints();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF shadow1 = createRect(radius);

        // A round rect whose corner radius equals its half-side is a circle, so this draws the
        // shadow ring at radius, and the disc drawn next covers the ring's inner side.
        canvas.drawRoundRect(shadow1, radius, radius, strokePaint);
        // 绘制第一层
        canvas.drawCircle(center.centerX, center.centerY, radius, fillPaint);

        // The second layer is 80 percent of the outer radius; for example, 250px becomes 200px.
        RectF shadow2 = createRect(radius * 0.8f);

        canvas.drawRoundRect(shadow2, radius * 0.8f, radius * 0.8f, strokePaint);
        // 绘制第二层
        canvas.drawCircle(center.centerX, center.centerY, radius * 0.8f, glowPaint);

        // The third layer is 60 percent of the outer radius; for example, 250px becomes 150px.
        RectF shadow3 = createRect(radius * 0.6f);

        canvas.drawRoundRect(shadow3, radius * 0.6f, radius * 0.6f, strokePaint);
        // 绘制第三层（中心层）
        canvas.drawCircle(center.centerX, center.centerY, radius * 0.6f, glowPaint);
    }

    /**
     * Builds a square of the given half-side around the center, shifted by offsetX and offsetY so the
     * shadow can sit off-center.
     */
    private RectF createRect(float halfSide) {
        return new RectF(
                center.centerX - halfSide + offsetX,
                center.centerY - halfSide + offsetY,
                center.centerX + halfSide + offsetX,
                center.centerY + halfSide + offsetY
        );
    }

    private MaskFilter getMaskFilter() {
        // blurRadius is in pixels and is 30 unless it is changed.
        return new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER);
    }

    // 定义中心点结构
    class Center {
        float centerX;
        float centerY;
    }
}
