package com.dg.soda.event;

public final class R {
    private R() {
    }
}
