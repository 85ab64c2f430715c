package com.evnotec.utils;

/**
 * One tile of the tutorial grid: icon and title.
 */
public class TutorialItem {
    private final int iconRes;
    private final String title;

    /**
     * iconRes is a resource id; title is already display text.
     */
    public TutorialItem(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
