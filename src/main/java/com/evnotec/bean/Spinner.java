package com.evnotec.bean;

/**
 * One NiceSpinner entry: a label and its icon.
 */
public class Spinner {
    private String name;
    private int resId;

    /**
     * Neither the name nor the resource id is checked here.
     */
    public Spinner(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }
}
