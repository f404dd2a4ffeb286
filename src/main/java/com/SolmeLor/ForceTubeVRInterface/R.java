package com.SolmeLor.ForceTubeVRInterface;

public final class R {
  private R() {}

public static final class color {
    public static final int colorAccent=0x7f010000;
    public static final int colorPrimary=0x7f010001;
    public static final int colorPrimaryDark=0x7f010002;
    private color() {}
  }
public static final class drawable {
    public static final int ic_launcher_background=0x7f020002;
    public static final int ic_launcher_foreground=0x7f020003;
    private drawable() {}
  }
public static final class mipmap {
    public static final int ic_launcher=0x7f040002;
    public static final int ic_launcher_round=0x7f040003;
    private mipmap() {}
  }
public static final class string {
    public static final int app_name=0x7f050005;
    private string() {}
  }
}
