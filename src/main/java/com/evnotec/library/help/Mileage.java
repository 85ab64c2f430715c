package com.evnotec.library.help;

import java.io.Serializable;
import java.util.Date;

/** Last odometer reading of the board (raw value x 100) and when it was read. */
public class Mileage implements Serializable {
    /**
     * Keep at 1 while the fields stay compatible, so stored readings still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final int mileage;
    private final Date date;

    public Mileage(int mileage, Date date) {
        this.mileage = mileage;
        this.date = date;
    }

    public int getMileage() {
        return mileage;
    }

    public Date getDate() {
        return date;
    }
}
