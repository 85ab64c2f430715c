/*
 * Draws a stroked ring and a child BallView that circles it. Everything is set up once during
 * construction: the ball is placed with margins, its rotation pivot is put on the ring's center,
 * and an endless rotation animator is built. Nothing moves until startSpin is called. onDraw
 * paints only the ring; the child view draws the ball.
 */
package com.evnotec.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.evnotec.app.R;

public class AroundCircleBall extends RelativeLayout{
    private Context context;
    private BallView ball;

    private int ballColor;
    private float ballRadius;

    private int ringColor;
    private float ringStrokeWidth;
    private int orbitRadius;

    private int duration;
    private int interpolatorType;

    //圆心坐标
    PointF center;

    //环形画笔
    Paint ringPaint=new Paint();

    ObjectAnimator spinAnimator;

    public AroundCircleBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs){
        // The context must be stored before readAttributes runs, because that method obtains the
        // styled attributes through this field.
        this.context=context;

        readAttributes(attrs);
    }


    private void readAttributes(AttributeSet attrs){
        Resources resources=getResources();
        TypedArray array=context.obtainStyledAttributes(attrs, R.styleable.AroundCircleBall);

        ballColor=array.getColor(R.styleable.AroundCircleBall_acb_ballColor,resources.getColor(R.color.c161616));
        ballRadius=array.getFloat(R.styleable.AroundCircleBall_acb_ballRadius,20);

        ringColor = array.getColor(R.styleable.AroundCircleBall_acb_circleColor, resources.getColor(R.color.c161616));
        orbitRadius = array.getInt(R.styleable.AroundCircleBall_acb_circleRadius,200);
        ringStrokeWidth=array.getFloat(R.styleable.AroundCircleBall_acb_circleStrokeWidth,5);

        duration=array.getInt(R.styleable.AroundCircleBall_acb_duration,5000);
        interpolatorType=array.getInt(R.styleable.AroundCircleBall_acb_interpolator,2);
        // The ring's center is inset by one ball radius on each axis. With the defaults,
        // orbitRadius 200 and ballRadius 20 give a center of (220, 220).
        center=new PointF(orbitRadius+ballRadius,orbitRadius+ballRadius);

        array.recycle();

        initView();
    }

    private void initView(){
        ball=new BallView(context);
        ball.setRadius(ballRadius);
        ball.setBallColor(ballColor);

        LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // These margins put the ball's top-left at (orbitRadius, 2 * orbitRadius), one orbit
        // radius below the ring's center. The pivot set in configureAnimation is measured from
        // that corner.
        params.leftMargin=orbitRadius;
        params.topMargin=orbitRadius*2;

        ball.setLayoutParams(params);
        addView(ball);

        configureAnimation();
        // ViewGroups skip onDraw by default, so without this call the ring would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        ringPaint.setColor(ringColor);
        canvas.drawCircle(center.x,center.y,orbitRadius,ringPaint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure still measures the ball child, but the result is replaced by a fixed
        // size that ignores the parent's constraints. With no padding and the defaults, this is
        // 2*200 + 2*20 = 440 px square.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

        int desiredWidth=(int)(getPaddingLeft()+orbitRadius*2+ballRadius*2+getPaddingRight());
        int desiredHeight=(int)(getPaddingTop()+orbitRadius*2+ballRadius*2+getPaddingBottom());
        setMeasuredDimension(desiredWidth,desiredHeight);
    }

    private void configureAnimation(){
        spinAnimator=ObjectAnimator.ofFloat(ball,"rotation",0,360);
        float pivotX=ball.getRadius();
        // The pivot is in the ball's own coordinates. With the defaults it is (20, -180), which
        // from the ball's corner at (200, 400) lands on (220, 220), the ring's center, so each
        // 360-degree turn carries the ball once around the ring.
        float pivotY=ball.getRadius()-orbitRadius;

        ball.setPivotX(pivotX);
        ball.setPivotY(pivotY);
        spinAnimator.setDuration(duration);
        spinAnimator.setInterpolator(getInterpolator());
        spinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // The 500 ms delay applies once per start, not before each repeat.
        spinAnimator.setStartDelay(500);
    }

    /**
     * Returns accelerate-decelerate for 1, linear for 2 (the default), accelerate for 3 and
     * decelerate for 4. Any other value returns null, which ObjectAnimator treats as linear.
     */
    private Interpolator getInterpolator(){
        Interpolator interpolator=null;
        switch (interpolatorType){
            case 1:
                interpolator=new AccelerateDecelerateInterpolator();
                break;
            case 2:
                interpolator=new LinearInterpolator();
                break;
            case 3:
                interpolator=new AccelerateInterpolator();
                break;
            case 4:
                interpolator=new DecelerateInterpolator();
                break;
            default:
                break;
        }
        return interpolator;
    }

    public void startSpin(){
        if (spinAnimator!=null){
            spinAnimator.start();
        }
    }
}
