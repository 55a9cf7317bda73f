package com.zenrevia.mansion.facebooksdk;

public final class R {
	private R() {
	}
}
