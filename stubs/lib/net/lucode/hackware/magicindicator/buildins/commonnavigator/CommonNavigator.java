// Stands in for MagicIndicator's (hackware1993) CommonNavigator, which no registry here serves.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/** A scrolling row of the adapter's titles over its indicator; the current title is kept in view. */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private final List<View> titles = new ArrayList<>();
    private CommonNavigatorAdapter adapter;
    private HorizontalScrollView scroll;
    private IPagerIndicator indicator;
    private int selected;
    private float offset;

    public CommonNavigator(Context context) {
        super(context);
    }

    /**
     * Titles are built only here or on attach, whereas CommonNavigator also rebuilds them when its
     * adapter calls notifyDataSetChanged, which this adapter lacks.
     */
    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        if (getParent() != null) {
            onAttachToMagicIndicator();
        }
    }

    @Override
    public void onAttachToMagicIndicator() {
        removeAllViews();
        titles.clear();
        indicator = null;
        if (adapter == null) {
            return;
        }
        Context context = getContext();
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        FrameLayout box = new FrameLayout(context);
        indicator = adapter.getIndicator(context);
        if (indicator instanceof View) {
            box.addView((View) indicator, new LayoutParams(MATCH, MATCH));
        }
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < adapter.getCount(); i++) {
            View title = (View) adapter.getTitleView(context, i);
            row.addView(title, new LinearLayout.LayoutParams(WRAP, MATCH));
            titles.add(title);
        }
        box.addView(row, new LayoutParams(WRAP, MATCH));
        scroll.addView(box, new LayoutParams(WRAP, MATCH));
        addView(scroll, new LayoutParams(MATCH, MATCH));
        row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (indicator != null) indicator.onTitlesLaidOut(titles);
            show(selected, offset);
        });
        show(selected, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        show(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        show(position, 0);
        if (position < titles.size() && scroll != null) {
            View t = titles.get(position);
            scroll.smoothScrollTo(t.getLeft() + t.getWidth() / 2 - scroll.getWidth() / 2, 0);
        }
    }

    /**
     * This is empty in this stub, but CommonNavigator uses the scroll state to track the selected
     * page.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void show(int position, float positionOffset) {
        offset = positionOffset;
        for (int i = 0; i < titles.size(); i++) {
            float fraction = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0;
            ((IPagerTitleView) titles.get(i)).onSelectedFraction(fraction);
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
    }
}
