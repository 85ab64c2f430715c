/*
 * Draws three concentric rings whose glow pulses in a staggered wave. Ring sizes stay fixed at 90,
 * 70 and 50 percent of half the smaller side; only the shadow and blur radius of each ring's
 * outline pass follow an animated value. The first onDraw starts the inner animator. Its updates
 * start the middle animator once its value first passes half the peak, and the middle animator
 * starts the outer one the same way. Each animator invalidates the view on every frame.
 */
package com.evnotec.widget;

import android.animation.ValueAnimator;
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

public class BreathFeeling extends View{
    private float maxRadius;
    private Point center;

    private Paint paint;
    /**
     * firstFrame makes onDraw start the chain once. The two phase flags ensure the middle and
     * outer animators are each created only once per attachment.
     */
    private boolean firstFrame= true;
    private boolean needSecondPhase=true;
    private boolean needThirdPhase=true;

    private ValueAnimator innerAnimator;
    private ValueAnimator middleAnimator;
    private ValueAnimator outerAnimator;

    private float innerValue=0f;
    private float middleValue=0f;
    private float outerValue=0f;

    private int ringColor;

    private float baseRadius;
    private float peakValue;
    private float strokeWidth;
    private float outlineWidth;
    private int duration;
    private int interpolatorType;
    private int styleType;
    private int shadowColor;

    public BreathFeeling(Context context) {
        this(context,null);
    }

    public BreathFeeling(Context context, @Nullable AttributeSet attrs) {
       this(context,attrs,0);
    }

    public BreathFeeling(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array=context.obtainStyledAttributes(attrs,R.styleable.BreathFeeling);
         readAttributes(array);
         setupPaint();
    }

    private void readAttributes(TypedArray ta){
        baseRadius=ta.getFloat(R.styleable.BreathFeeling_bf_startValue,20);
        peakValue=ta.getFloat(R.styleable.BreathFeeling_bf_endValue,70);
        ringColor=ta.getColor(R.styleable.BreathFeeling_bf_color,Color.WHITE);
        shadowColor=ta.getColor(R.styleable.BreathFeeling_bf_shadowColor,Color.parseColor("#80000000"));   //默认黑色
        strokeWidth=ta.getFloat(R.styleable.BreathFeeling_bf_strokeWidth,5);
        duration=ta.getInt(R.styleable.BreathFeeling_bf_duration,5000);
        interpolatorType=ta.getInt(R.styleable.BreathFeeling_bf_interpolator,2);
        styleType=ta.getInt(R.styleable.BreathFeeling_bf_fillStyle,0);
        outlineWidth=ta.getFloat(R.styleable.BreathFeeling_bf_shadowWidth,5);

        // All three start at baseRadius, so the glow is drawn at its resting size before any
        // animator runs.
        outerValue=innerValue=middleValue=baseRadius;

        ta.recycle();
    }

    private void setupPaint(){
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ringColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(EffectHelper.toPaintStyle(styleType));

        center=new Point();

        // Blur mask filters are not supported by hardware-accelerated drawing, so the view renders
        // in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 320 dp square. If that converts to 960 px, an AT_MOST spec of 500 yields 500,
        // EXACTLY 600 yields 600, and UNSPECIFIED yields 960.
        int widthSize=DensityUtils.dp2px(320);
        int heightSize=DensityUtils.dp2px(320);

        int width=resolveSize(widthSize,widthMeasureSpec);
        int height=resolveSize(heightSize,heightMeasureSpec);
        setMeasuredDimension(resolveMeasure(widthMeasureSpec,width),resolveMeasure(heightMeasureSpec,height));
    }

    private int resolveMeasure(int measureSpec, int desiredSize) {
        int result = 0;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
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
        // Integer division rounds the center down. For example, 600 x 400 gives center (300, 200),
        // maxRadius 200 and ring radii 180, 140 and 100.
        if (w != oldw || h != oldh) {
            center.x = w / 2;
            center.y = h / 2;

            maxRadius = Math.min(center.x, center.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The chain starts from the first draw, so a view that is never drawn never animates.
        if(firstFrame){
            drawRings(canvas);
            startInnerAnimation();
            firstFrame=false;
        }else{
            drawRings(canvas);
        }
    }

    private void configureRing(int state,float radius){
        // Each pass starts from a reset paint, so nothing carries over between rings, including
        // the style and color set in setupPaint.
        paint.reset();
        paint.setAntiAlias(true);
        switch (state){
            // Odd states are fill passes: a solid ringColor disc with no shadow or blur, drawn
            // over the outline pass just before it.
            case 1:
            case 3:
            case 5:
                paint.clearShadowLayer();
                paint.setMaskFilter(null);
                paint.setColor(ringColor);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL);
                break;
            // Even states are outline passes: a half-transparent black stroke whose shadow radius
            // is the animated value, offset 5 px down, with a blur mask built from that value plus
            // 10. With the defaults, the shadow radius swings between 20 and 70.
            default:
                paint.setColor(Color.parseColor("#80000000"));
                paint.setStrokeWidth(outlineWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setShadowLayer(radius,0,5,shadowColor);
                paint.setMaskFilter(EffectHelper.blurFilter(radius+10,"OUTER"));
                break;

        }
    }

    /**
     * Rings are drawn from largest to smallest, each outline before its fill, so each smaller ring
     * paints over the larger one's fill.
     */
    private void drawRings(Canvas canvas){
        configureRing(0,outerValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.9f, paint);

        configureRing(1,outerValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.9f, paint);

        configureRing(2,middleValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.7f, paint);

        configureRing(3,middleValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.7f, paint);

        configureRing(4,innerValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.5f, paint);

        configureRing(5,innerValue);
        canvas.drawCircle(center.x, center.y, maxRadius * 0.5f, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animators stop with the window; the next draw after attaching starts the chain again.
        if (innerAnimator != null) innerAnimator.cancel();
        if (middleAnimator != null) middleAnimator.cancel();
        if (outerAnimator != null) outerAnimator.cancel();
        firstFrame = needSecondPhase = needThirdPhase = true;
    }

    private void startInnerAnimation(){
        // One cycle rises from baseRadius to peakValue and falls back, then repeats without end.
        innerAnimator = ValueAnimator.ofFloat(baseRadius, peakValue, baseRadius);
        innerAnimator.addUpdateListener(animator -> onInnerUpdate(animator));
        innerAnimator.setInterpolator(EffectHelper.interpolatorFor(interpolatorType));
        innerAnimator.setDuration(duration);
        innerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        innerAnimator.start();
    }

    private void onInnerUpdate(ValueAnimator animator) {
        innerValue= (float) animator.getAnimatedValue();
        // With the defaults 20 and 70, the middle animator starts when the inner value first
        // passes 35. If baseRadius is already above half the peak, it starts on the first update.
        if((innerValue> (peakValue/2f))&&needSecondPhase){
            needSecondPhase=false;
            startMiddleAnimation();
        }
        invalidate();
    }

    private void startMiddleAnimation() {

        middleAnimator = ValueAnimator.ofFloat(baseRadius, peakValue, baseRadius);
        middleAnimator.addUpdateListener(animator -> onMiddleUpdate(animator));

        middleAnimator.setInterpolator(EffectHelper.interpolatorFor(interpolatorType));
        middleAnimator.setDuration(duration);
        middleAnimator.setRepeatCount(ValueAnimator.INFINITE);

        middleAnimator.start();
    }

    private void onMiddleUpdate(ValueAnimator animator){
        middleValue = (float) animator.getAnimatedValue();
        // Same threshold as the inner stage, so the outer ring lags the middle ring by about the
        // same time.
        if (middleValue > (peakValue / 2.f) && needThirdPhase) {
            needThirdPhase=false;
            startOuterAnimation();
        }
        invalidate();
    }

    private void startOuterAnimation() {

        outerAnimator = ValueAnimator.ofFloat(baseRadius, peakValue, baseRadius);
        outerAnimator.addUpdateListener(animator -> onOuterUpdate(animator));

        outerAnimator.setInterpolator(EffectHelper.interpolatorFor(interpolatorType));
        outerAnimator.setDuration(duration);
        outerAnimator.setRepeatCount(ValueAnimator.INFINITE);

        outerAnimator.start();
    }

    private void onOuterUpdate(ValueAnimator animator) {
        outerValue = (float) animator.getAnimatedValue();
        invalidate();
    }
}
