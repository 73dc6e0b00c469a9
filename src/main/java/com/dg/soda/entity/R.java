package com.dg.soda.entity;

public final class R {
	private R() {}
}
