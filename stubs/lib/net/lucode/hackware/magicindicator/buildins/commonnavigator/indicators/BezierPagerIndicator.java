// Stands in for MagicIndicator's (hackware1993) BezierPagerIndicator, which no registry here serves.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Two dots under the current title that stretch, joined by a curved neck, towards the next title
 * while the pager swipes; the colour steps through the given colours page by page.
 */
public class BezierPagerIndicator extends View implements IPagerIndicator {
    private static final ArgbEvaluator BLEND = new ArgbEvaluator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The radii are fixed here, unlike BezierPagerIndicator, which has setters for the largest and
     * smallest circle radius.
     */
    private final float maxRadius, minRadius;
    private List<View> titles = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>();
    private int position;
    private float offset;

    public BezierPagerIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        maxRadius = 3.5f * density;
        minRadius = 2f * density;
    }

    public void setColors(Integer... colors) {
        this.colors = Arrays.asList(colors);
        invalidate();
    }

    @Override
    public void onTitlesLaidOut(List<View> titles) {
        this.titles = titles;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
    }

    private float center(int i) {
        View t = titles.get(Math.max(0, Math.min(i, titles.size() - 1)));
        return t.getLeft() + t.getWidth() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titles.isEmpty() || colors.isEmpty()) {
            return;
        }
        float from = center(position), to = center(position + 1);
        float early = 1 - (1 - offset) * (1 - offset), late = offset * offset;
        float frontX = from + (to - from) * early, backX = from + (to - from) * late;
        float backR = maxRadius - (maxRadius - minRadius) * offset;
        float frontR = minRadius + (maxRadius - minRadius) * offset;
        float cy = getHeight() - maxRadius * 2;
        int a = colors.get(position % colors.size()), b = colors.get((position + 1) % colors.size());
        paint.setColor((Integer) BLEND.evaluate(offset, a, b));
        float mid = (frontX + backX) / 2;
        path.reset();
        path.moveTo(backX, cy - backR);
        path.quadTo(mid, cy, frontX, cy - frontR);
        path.lineTo(frontX, cy + frontR);
        path.quadTo(mid, cy, backX, cy + backR);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(backX, cy, backR, paint);
        canvas.drawCircle(frontX, cy, frontR, paint);
    }
}
