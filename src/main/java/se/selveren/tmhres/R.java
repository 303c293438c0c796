package se.selveren.tmhres;

public final class R {
  private R() {}

  public static final class attr {
    public static int layout_behavior = 0x7f02009c;

    private attr() {}
  }

  public static final class drawable {
    public static int ic_notify = 0x7f0600b1;

    private drawable() {}
  }

  public static final class raw {
    public static int notification = 0x7f0c0006;

    public static int notification_bell = 0x7f0c0007;

    private raw() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f100005;

    private xml() {}
  }
}
