/*
 * A plain View that fills one circle of a set color, sized to its diameter plus padding.
 */
package com.evnotec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class BallView extends View{
    private Paint paint;
    private int color=Color.BLACK;
    private float radius=10;

    private PointF center;

    public BallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BallView(Context context) {
        this(context,null);
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        // The center depends on the radius, so setRadius updates both. With the default radius 10,
        // the circle is drawn at (10, 10).
        center = new PointF(radius, radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's spec is ignored: radius 20 with no padding always measures 40 x 40 px, even
        // under MATCH_PARENT.
        int desiredWidth = (int) (getPaddingLeft() + radius * 2 + getPaddingRight());
        int desiredHeight = (int) (getPaddingTop() + radius * 2 + getPaddingBottom());

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        canvas.drawCircle(center.x,center.y,radius,paint);
    }

    public void setBallColor(int color){
        this.color=color;
    }

    public void setRadius(float radius){
        this.radius=radius;
        // Keeps the center one radius from the top-left so the whole circle stays inside the
        // measured box.
        this.center.set(radius,radius);
    }

    public float getRadius(){
        return this.radius;
    }
}
