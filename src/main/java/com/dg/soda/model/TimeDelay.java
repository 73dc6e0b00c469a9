package com.dg.soda.model;

/**
 * Represents a date relative to the day a task is created from a template: {@link #days} after
 * today, at the time given by {@link #type} ({@link #hours} and {@link #minutes} for
 * {@link DelayType#GivenTime}).
 */
public class TimeDelay {

    /**
     * How the time of the day is set. The names are the values of R.array.time_delay_values.
     */
    public enum DelayType {
        CreationTime,   // keeps the time of the creation
        RoundOffHour,   // the next full hour
        GivenTime,      // hours and minutes
        NoTime          // the date only
    }

    private int days;
    private int hours;
    private int minutes;
    private DelayType type;

    public Integer getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public DelayType getType() {
        return type;
    }

    public void setType(DelayType type) {
        this.type = type;
    }
}
