/*
 * Describes one navigation entry by a byte type code, a display name and a visibility flag.
 */
package com.evnotec.bean;

import java.io.Serializable;

/**
 * 程序页面跳转对应的item分类
 */
public class Goto implements Serializable {
    /**
     * Type codes fall in separate ranges; these and the codes below are compared against itemType.
     */
    public static final byte TYPE_OFFICIAL = 0x00;
    public static final byte TYPE_BETA = 0x01;
    public static final byte TYPE_LANGUAGE = 0x02;
    public static final byte TYPE_ABOUT = 0x03;
    public static final byte TYPE_UNIT = 0x04;

    public static final byte TYPE_RCVR = 0x10;
    public static final byte TYPE_RC = 0x50;

    public static final byte TYPE_ESC_FIRST= 0x31;
    public static final byte TYPE_ESC_SECOND= 0x32;

    private byte itemType;
    private String item_name;
    /**
     * False unless the three-argument constructor or setItemVisible sets it.
     */
    private boolean item_visible = false;

    /**
     * Leaves item_visible false.
     */
    public Goto(byte type, String item_name) {
        this.itemType = type;
        this.item_name = item_name;
    }
    public String getItemName(){
        return item_name;
    }
    public void setItemType(byte itemType){
        this.itemType = itemType;
    }
    public void setItemName(String item_name){
        this.item_name = item_name;
    }
    public byte getItemType(){
        return itemType;
    }
    /**
     * Same as the two-argument form but also sets visibility.
     */
    public Goto(byte type, String item_name, boolean item_visible) {
        this.itemType = type;
        this.item_name = item_name;
        this.item_visible = item_visible;
    }
    public void setItemVisible(boolean item_visible){
        this.item_visible = item_visible;
    }
    public boolean getItemVisible(){
        return item_visible;
    }
}
