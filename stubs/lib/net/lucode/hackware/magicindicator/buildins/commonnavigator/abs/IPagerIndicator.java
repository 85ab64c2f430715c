// Stands in for MagicIndicator's (hackware1993) IPagerIndicator, which no registry here serves.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/** The mark under the tab titles; must be a View laid out over the same span as the titles. */
public interface IPagerIndicator {
    /**
     * The library passes PositionData and pixel offsets instead.
     */
    void onTitlesLaidOut(List<View> titles);

    void onPageScrolled(int position, float positionOffset);
}
