package com.dg.soda.android.commons;

public final class R {
	private R() {
	}
}
