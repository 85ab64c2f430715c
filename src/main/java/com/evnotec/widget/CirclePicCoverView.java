/*
 * Covers everything outside a centered circle with a solid color and draws a thin gray ring at the
 * circle's edge, leaving the circle's inside transparent.
 */
package com.evnotec.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CirclePicCoverView extends View {

    private Paint paint;
    private int coverColor= Color.parseColor("#FFFFFF");


    public CirclePicCoverView(Context context) {
        super(context);

        initPaint();
    }

    public CirclePicCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    public CirclePicCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint();
    }

    private void initPaint(){
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setColor(coverColor);
    }


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width=getWidth();
        int height=getHeight();
        // Integer division happens before the float conversion, so a 201 px side gives radius 100
        // and center 100.
        float radius=Math.max(width,height)/2;
        float cX=width/2;
        float cY=height/2;

        Path path=new Path();

        //画框代码
        path.moveTo(0,0);
        // The rectangle is traced counterclockwise on screen while the circle is added clockwise.
        // Under the default winding fill, the circle's inside cancels out and stays unpainted.
        path.lineTo(0,height);
        path.lineTo(width,height);
        path.lineTo(width,0);
        path.lineTo(cX,0);
        path.lineTo(cX,cY-cY);

        //画圆
        path.addCircle(cX,cY,radius,Path.Direction.CW);
        path.lineTo(cX,0);

        canvas.drawPath(path,paint);


        Paint ringPaint=new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        // A stroke of radius/20 centered at radius - radius/40 puts the ring's outer edge exactly
        // on the circle. For example, radius 100 gives a 5 px stroke spanning 95 to 100.
        ringPaint.setStrokeWidth(radius/20);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.parseColor("#9C9C9C"));
        canvas.drawCircle(cX,cY,radius-radius/40,ringPaint);

    }
}
