// Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a call.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        // This stub prints the raw number and the message; the real Status prints the message, or
        // else the code's name, and its resolution.
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
