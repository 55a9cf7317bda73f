package com.evmeno.nativegallery;

public final class R {
  private R() {}
}
