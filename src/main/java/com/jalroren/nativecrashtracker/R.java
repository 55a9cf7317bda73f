package com.jalroren.nativecrashtracker;

public final class R {
	private R() {}
}
