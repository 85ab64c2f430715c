/*
 * One row of a settings list. The constructor used picks the row kind: a value row keeps checked
 * false, and a check row keeps value null. The name is fixed once built, while value and checked
 * can change.
 */
package com.evnotec.bean;

/**
 * One list row: a label with either a value text or a checked flag.
 */
public class CommonSetting {
    private String name;
    private String value;
    private boolean checked;

    public CommonSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public CommonSetting(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
