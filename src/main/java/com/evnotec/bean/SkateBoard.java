/*
 * Settings row model for the skateboard screens, built through many constructors that each fill a
 * different subset of fields. The int current holds the selected index or value; float arguments
 * are cut to int. Nested rows live in beanList, and isEnabled and isDisplay gate interaction and
 * visibility for the list items, such as LinearSeekItem.
 */
package com.evnotec.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 滑板设置项的数据bean类
 */
public class SkateBoard implements Serializable {

    private String item_name;
    private String item_desc;
    private boolean item_switch = false;
    /**
     * Option labels for choice rows; null unless a constructor with an array sets it.
     */
    private String[] strArray;
    /**
     * Child rows; null unless set by constructor or setBeanList.
     */
    private List<SkateBoard> beanList;
    private int itemType;

    /**
     * Both flags start false, so a row is hidden and inert until setDisplay and setEnabled turn
     * them on.
     */
    private boolean isEnabled = false;//设置不可交互用
    private boolean isDisplay = false;//设置显示隐藏用

    /**
     * min and max are only set through their setters and stay 0 otherwise.
     */
    private int min, max, current;
    private float percent;
    private double maxPercent;


    public SkateBoard(int type){
        this.itemType = type;
    }

    public SkateBoard(int type, String item_name, boolean item_switch) {
        this.itemType = type;
        this.item_name = item_name;
        this.item_switch = item_switch;
    }

    public SkateBoard(int type, String item_name) {
        this.itemType = type;
        this.item_name = item_name;
    }

    public SkateBoard(int type, String item_name, float current, String[] strArray) {
        this.itemType = type;
        this.item_name = item_name;
        // The cast drops the fraction toward zero: 2.7f becomes 2, -1.5f becomes -1.
        this.current = (int)current;
        this.strArray = strArray;
    }

    /**
     * No type argument here, so itemType stays 0.
     */
    public SkateBoard(String item_name, float percent,float maxPercent) {
        this.item_name = item_name;
        this.percent = percent;
        this.maxPercent = maxPercent;
    }

    public SkateBoard(int type, String item_name, List<SkateBoard> list) {
        this.itemType = type;
        this.item_name = item_name;
        this.beanList = list;
    }

    public SkateBoard(int type, String item_name, String item_desc, int current, boolean isEnabled) {
        this.itemType = type;
        this.item_name = item_name;
        this.item_desc = item_desc;
        this.current = current;
        this.item_switch = isEnabled;
    }

    public SkateBoard(int type, String item_name, String item_desc, boolean item_switch, float current, String[] strArray) {
        this.itemType = type;
        this.item_name = item_name;
        this.item_desc = item_desc;
        this.item_switch = item_switch;
        this.current = (int)current;
        this.strArray = strArray;
    }

    public SkateBoard(int type, String item_name, String item_desc, boolean item_switch, boolean isDisplay) {
        this.itemType = type;
        this.item_name = item_name;
        this.item_desc = item_desc;
        this.item_switch = item_switch;
        this.isDisplay = isDisplay;
    }

    public SkateBoard(int type,int current){
        this.itemType = type;
        this.current = current;
    }


    public int getMin() { return min; }
    public int getMax() { return max; }
    public int getCurrent() { return current; }
    public float getPercent() { return percent; }
    public double getMaxPercent() { return maxPercent; }


    public String getItemName()  { return item_name; }
    public String getItemDesc()  { return item_desc; }
    public boolean getItemSW()   { return item_switch; }
    public List<SkateBoard> getBeanList()   {return beanList;}
    public String[] getStrArray(){ return strArray; }

    public void setItemType(int itemType){
        this.itemType = itemType;
    }
    public void setMin(int min){
        this.min = min;
    }
    public void setMax(int max){
        this.max = max;
    }
    /**
     * Same truncation as the constructors: setCurrent(1.9f) stores 1.
     */
    public void setCurrent(float current){
        this.current = (int)current;
    }

    public void setPercent(float percent){
        this.percent = percent;
    }
    public void setMaxPercent(double maxPercent){
        this.maxPercent = maxPercent;
    }

    public void setItemName(String item_name){
        this.item_name = item_name;
    }
    public void setItemDesc(String item_desc){
        this.item_desc = item_desc;
    }
    public void setItemSW(boolean item_switch) {this.item_switch = item_switch;}
    public void setBeanList(List<SkateBoard> beanList){this.beanList = beanList;}
    /**
     * Needs beanList to be non-null; otherwise this and clearBeanList throw NullPointerException.
     */
    public void addBeanList(SkateBoard bean){this.beanList.add(bean);}
    public void clearBeanList(){
        this.beanList.clear();
    }

    public int getItemType(){
        return itemType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isDisplay() {
        return isDisplay;
    }
    public void setDisplay(boolean display) {
        isDisplay = display;
    }
}
