package com.raldelia.diceyatzy;

/** Resource identifiers. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int unity_static_splash = 0x7f0803bb;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app_icon = 0x7f100000;
    public static int app_icon_round = 0x7f100001;
    public static int ic_launcher_background = 0x7f100002;
    public static int ic_launcher_foreground = 0x7f100003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f130028;

    private string() {}
  }
}
