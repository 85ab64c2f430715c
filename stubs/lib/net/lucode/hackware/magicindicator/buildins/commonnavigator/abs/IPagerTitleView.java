// Stands in for MagicIndicator's (hackware1993) IPagerTitleView, which no registry here serves.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/** A tab title; must be a View. */
public interface IPagerTitleView {
    /** How selected the title is: 1 for the current page, 0 far from it, between while swiping. */
    void onSelectedFraction(float fraction);
}
