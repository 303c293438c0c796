package io.brametor.tmh;

public final class R {
  private R() {}

  public static final class color {
    public static int staticSplashScreenBackgroundColor = 0x7f04007a;

    private color() {}
  }

  public static final class id {
    public static int unitySurfaceView = 0x7f0700f5;

    private id() {}
  }

  public static final class raw {
    public static int applovin_settings = 0x7f0c0001;

    private raw() {}
  }

  public static final class string {
    public static int FreeformWindowOrientation_landscape = 0x7f0d0008;

    public static int FreeformWindowOrientation_portrait = 0x7f0d0009;

    public static int FreeformWindowSize_maximize = 0x7f0d000a;

    public static int FreeformWindowSize_phone = 0x7f0d000b;

    public static int FreeformWindowSize_tablet = 0x7f0d000c;

    public static int game_view_content_description = 0x7f0d0077;

    private string() {}
  }

  public static final class style {
    public static int BaseUnityTheme = 0x7f0e00a0;

    public static int UnityThemeSelector = 0x7f0e0114;

    public static int UnityThemeSelector_Translucent = 0x7f0e0115;

    private style() {}
  }
}
