package com.dg.soda.model;

public final class DurationBean {
    /**
     * Number of days.
     */
    public int days;
    /**
     * Number of hours.
     */
    public int hours;
    /**
     * Number of minutes.
     */
    public int minutes;

    public DurationBean(int duration) {
        init(duration);
    }

    /**
     * Calculates the minutes represented by {@link #days}, {@link #hours} and
     * {@link #minutes}.
     *
     * @return an integer representing the duration.
     */
    public int toMinutes() {
        return days * 24 * 60 + hours * 60
                + minutes;
    }

    /**
     * Initiates the {@link #days}, {@link #hours} and {@link #minutes}.
     *
     * @param duration represents the duration in minutes.
     */
    public void init(int duration) {
        /*
         * If the duration is not positive, initialize the
         * days, hours and minutes all to be zero.
         */
        if (duration > 0) {
            // Find the number of days in the duration.
            days = (duration / 60) / 24;
            /*
             * Find the remainder, that is the number of hours.
             */
            duration -= days * 60 * 24;
            hours = duration / 60;

            /*
             * Find the remainder, that is the number of minutes.
             */
            duration -= hours * 60;
            minutes = duration;
        } else {
            days = 0;
            hours = 0;
            minutes = 0;
        }
    }
}
