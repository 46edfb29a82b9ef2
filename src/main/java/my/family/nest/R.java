package my.family.nest;

/** Generated resource identifiers. */
public final class R {
  /** Generated resource type. */
  public static final class color {
    public static final int chrome_accent = 0x7f020000;

    public static final int chrome_background = 0x7f020001;

    public static final int chrome_ink = 0x7f020002;

    public static final int launcher_background = 0x7f020003;
  }

  /** Generated resource type. */
  public static final class bool {
    public static final int light_system_bars = 0x7f010000;
  }

  /** Generated resource type. */
  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f030000;

    public static final int ic_notification = 0x7f030001;
  }

  /** Generated resource type. */
  public static final class mipmap {
    public static final int ic_launcher = 0x7f040000;
  }

  /** Generated resource type. */
  public static final class style {
    public static final int AppTheme = 0x7f050000;
  }
}
