package com.dg.soda.model;

/**
 * Represents information about recurrences via {@link #rrule} and {@link #repeatFrom}
 */
public class Recurrence {
    private String rrule;
    private int repeatFrom;

    public Recurrence(String rrule, int repeatFrom) {
        this.rrule = rrule;
        this.repeatFrom = repeatFrom;
    }

    /**
     * Gets the RFC2445 rrule for the recurrence
     * @return RRule for the recurrence
     */
    public String getRrule() {
        return rrule;
    }

    /**
     * Sets the RRule for the recurrence
     * @param rrule to set for the recurrence
     */
    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    /**
     * Gets the repeat from information.
     * @return Gets the repeat from information
     */
    public int getRepeatFrom() {
        return repeatFrom;
    }

    /**
     * Sets the repeat from information.
     * @param repeatFrom the repeat from value to set.
     */
    public void setRepeatFrom(int repeatFrom) {
        this.repeatFrom = repeatFrom;
    }
}
