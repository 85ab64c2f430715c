// Stands in for BubbleView's (lguipeng) BubbleImageView, which no registry here serves.
package com.github.library.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn inside a speech bubble: rounded corners and a small arrow on the left. */
public class BubbleImageView extends ImageView {
    private final Path bubble = new Path();
    private final float unit;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        unit = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These sizes are fixed and attrs goes only to ImageView; the library reads arrow size,
        // arrow place and corner angle from XML attributes.
        float arrow = 6 * unit, corner = 8 * unit, top = 12 * unit;
        bubble.reset();
        bubble.addRoundRect(new RectF(arrow, 0, w, h), corner, corner, Path.Direction.CW);
        bubble.moveTo(arrow, top);
        bubble.lineTo(0, top + arrow);
        bubble.lineTo(arrow, top + 2 * arrow);
        bubble.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(bubble);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
