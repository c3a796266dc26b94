package com.oblerel.math;

/** Resource identifiers for the app's packaged resources. */
public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int display_override = 0x7f010000;
  }

  public static final class color {
    private color() {}

    public static int iconBackground = 0x7f020000;

    public static int shortcut_background = 0x7f020001;
  }

  public static final class drawable {
    private drawable() {}

    public static int shortcut_legacy_background = 0x7f030001;

    public static int splash = 0x7f030002;
  }

  public static final class id {
    private id() {}

    public static int webView = 0x7f040000;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f050000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f060000;

    public static int ic_launcher_foreground = 0x7f060001;

    public static int ic_maskable = 0x7f060002;
  }

  public static final class raw {
    private raw() {}

    public static int web_app_manifest = 0x7f070000;
  }

  public static final class string {
    private string() {}

    public static int assetStatements = 0x7f080000;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f090000;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 0x7f0a0000;

    public static int network_security_config = 0x7f0a0001;

    public static int shortcuts = 0x7f0a0002;
  }
}
