// Stands in for MagicIndicator's (hackware1993) CommonNavigatorAdapter, which no registry here serves.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/** Supplies a CommonNavigator's tab titles and its indicator. */
public abstract class CommonNavigatorAdapter {
    /**
     * There is no notifyDataSetChanged here, unlike in the library's adapter.
     */
    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
