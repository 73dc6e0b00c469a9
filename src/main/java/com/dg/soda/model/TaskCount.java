package com.dg.soda.model;

/**
 * A POJO to house task counts.
 */
public class TaskCount {
    public int totalCount;
    public int overdueCount;

    public void init() {
        this.totalCount = 0;
        this.overdueCount = 0;
    }
}
