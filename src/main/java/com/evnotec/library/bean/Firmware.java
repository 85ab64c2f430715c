package com.evnotec.library.bean;

/** One firmware image queued for flashing: type 0 receiver, 1 remote, 2/3 ESC 1/2; modeCmd selects the module. */
public class Firmware {
    private final int id;
    private final int type;
    private final byte[][] firmwares;
    private final byte modeCmd;

    /**
     * Keeps the caller's array, not a copy, so later changes to it show through getFirmwares.
     */
    public Firmware(int id, int type, byte[][] firmwares, byte modeCmd) {
        this.id = id;
        this.type = type;
        this.firmwares = firmwares;
        this.modeCmd = modeCmd;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[][] getFirmwares() {
        return firmwares;
    }

    public byte getModeCmd() {
        return modeCmd;
    }
}
