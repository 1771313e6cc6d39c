package com.meta.spatial.vr;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int dot_cursor = 0x7f040001;
  }
}
