/*
 * Serializable holder for one command entry: an id, a mode byte and an info byte fixed at
 * construction, plus a skip flag that setSkip can change later.
 */
package com.evnotec.library.help;

import java.io.Serializable;

public class GetInfo implements Serializable {

    private int id;
    private byte modeCmd;
    private byte infoCmd;
    private boolean isSkip;

    public GetInfo(int id, byte modeCmd, byte infoCmd, boolean isSkip) {
        this.id = id;
        this.modeCmd = modeCmd;
        this.infoCmd = infoCmd;
        this.isSkip = isSkip;
    }

    public int getId() {
        return id;
    }

    public byte getModeCmd() {
        return modeCmd;
    }

    public byte getInfoCmd() {
        return infoCmd;
    }

    public boolean isSkip() {
        return isSkip;
    }

    public void setSkip(boolean skip) {
        isSkip = skip;
    }

}
