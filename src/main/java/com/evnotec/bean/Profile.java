package com.evnotec.bean;

import java.io.Serializable;

/**
 * Profile row with a type code, name, value and user id; only the value can change after
 * construction.
 */
public class Profile implements Serializable {
    /**
     * Type codes for the type field; which rows use them is decided by callers.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_EMPTY = 3;

    private int type ;
    private String name ;
    private String value ;
    private String userid ;

    // Create Empty
    public Profile(int type) {
        this.type = type;
    }

    public Profile(int type, String name, String value, String userid) {
        this.type = type;
        this.name = name;
        this.value = value;
        this.userid = userid;
    }
    public int getType() { return type; }
    public String getName() { return name; }
    public String getValue() {
        return value;
    }
    public String getUserid() {
        return userid;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
