/*
 * Mutable holder for one module's version strings. It is filled either by the six-argument
 * constructor or by the setters after the empty constructor. FIRMWAREU is kept apart from the
 * read-back FIRMWARE field, so the version chosen for flashing can sit beside the installed one.
 */
package com.evnotec.library.bean;

/** Version information of one board module: TYPE 0 receiver, 1 remote, 2 ESC 1, 3 ESC 2. */
public class Infomation {
    private int TYPE;
    /**
     * Each string starts as "" so a getter on a fresh object returns empty text; the constructor
     * and setters store whatever they receive, null included.
     */
    private String CONTROLLER = "";
    private String HARDWARE = "";
    private String BOOT = "";
    private String FIRMWARE = "";
    private String ONLYCODE = "";
    // firmware version picked for flashing
    private String FIRMWAREU = "";

    /**
     * TYPE stays 0 here, which the class comment reads as receiver, so other modules need setTYPE.
     */
    public Infomation() {
    }

    /**
     * Sets every field except FIRMWAREU, which keeps "" until setFIRMWAREU is called.
     */
    public Infomation(int type, String controller, String hardware, String boot, String firmware, String onlycode) {
        this.TYPE = type;
        this.CONTROLLER = controller;
        this.HARDWARE = hardware;
        this.BOOT = boot;
        this.FIRMWARE = firmware;
        this.ONLYCODE = onlycode;
    }

    public int getTYPE() {
        return TYPE;
    }

    public void setTYPE(int TYPE) {
        this.TYPE = TYPE;
    }

    public String getCONTROLLER() {
        return CONTROLLER;
    }

    public void setCONTROLLER(String CONTROLLER) {
        this.CONTROLLER = CONTROLLER;
    }

    public String getHARDWARE() {
        return HARDWARE;
    }

    public void setHARDWARE(String HARDWARE) {
        this.HARDWARE = HARDWARE;
    }

    public String getBOOT() {
        return BOOT;
    }

    public void setBOOT(String BOOT) {
        this.BOOT = BOOT;
    }

    public String getFIRMWARE() {
        return FIRMWARE;
    }

    public void setFIRMWARE(String FIRMWARE) {
        this.FIRMWARE = FIRMWARE;
    }

    public String getONLYCODE() {
        return ONLYCODE;
    }

    public void setONLYCODE(String ONLYCODE) {
        this.ONLYCODE = ONLYCODE;
    }

    public String getFIRMWAREU() {
        return FIRMWAREU;
    }

    public void setFIRMWAREU(String FIRMWAREU) {
        this.FIRMWAREU = FIRMWAREU;
    }
}
