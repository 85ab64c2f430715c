/*
 * Immutable description of a title bar: background colour, left, middle and right texts, image
 * resource ids, and a visibility value for each part. Everything comes in through the one
 * constructor and is read back by getters.
 */
package com.evnotec.bean;

import java.io.Serializable;

/**
 * Title类：标题栏内容
 */
public class Title implements Serializable {
    private int BgColor;
    private String TvLeft, TvMiddle, TvRight;
    private int IvLeftResId, IvMiddleResId, IvRightResId;
    /**
     * Visibility values for each part of the bar, stored as given and never checked.
     */
    private int LayoutLeftVisibility, IvLeftVisibility, TvLeftVisibility;
    private int TvMiddleVisibility, IvMiddleVisibility;
    private int TvRightVisibility, IvRightVisibility;

    /**
     * Parameter order differs from the field order: left visibilities run layout, image, text,
     * while middle and right run image, then text. Fields are assigned by name, so callers must
     * follow this parameter order, not the field declarations.
     */
    public Title(int BgColor,
                 String TvLeft, String TvMiddle, String TvRight,
                 int IvLeftResId, int IvMiddleResId, int IvRightResId,
                 int LayoutLeftVisibility, int IvLeftVisibility, int TvLeftVisibility,
                 int IvMiddleVisibility, int TvMiddleVisibility,
                 int IvRightVisibility, int TvRightVisibility)
    {
        this.BgColor = BgColor;
        this.TvLeft = TvLeft;
        this.TvMiddle = TvMiddle;
        this.TvRight = TvRight;
        this.IvLeftResId = IvLeftResId;
        this.IvMiddleResId = IvMiddleResId;
        this.IvRightResId = IvRightResId;
        this.LayoutLeftVisibility = LayoutLeftVisibility;
        this.IvLeftVisibility = IvLeftVisibility;
        this.TvLeftVisibility = TvLeftVisibility;
        this.TvMiddleVisibility = TvMiddleVisibility;
        this.IvMiddleVisibility = IvMiddleVisibility;
        this.TvRightVisibility = TvRightVisibility;
        this.IvRightVisibility = IvRightVisibility;
    }

    public int getBgColor() {
        return BgColor;
    }
    public String getTvLeft() {
        return TvLeft;
    }
    public String getTvMiddle() {
        return TvMiddle;
    }
    public String getTvRight() {
        return TvRight;
    }
    public int getLayoutLeftVisibility() {
        return LayoutLeftVisibility;
    }
    public int getIvLeftVisibility() {
        return IvLeftVisibility;
    }
    public int getTvLeftVisibility() {
        return TvLeftVisibility;
    }
    public int getIvMiddleVisibility() {
        return IvMiddleVisibility;
    }
    public int getTvMiddleVisibility() {
        return TvMiddleVisibility;
    }
    public int getIvRightVisibility() {
        return IvRightVisibility;
    }
    public int getTvRightVisibility() {
        return TvRightVisibility;
    }

    public int getIvLeftResId() {
        return IvLeftResId;
    }

    public int getIvMiddleResId() {
        return IvMiddleResId;
    }

    public int getIvRightResId() {
        return IvRightResId;
    }
}
