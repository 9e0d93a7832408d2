package gr.fenvebex.mobile;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f05006d;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_notification = 0x7f0700b2;
    public static int splash = 0x7f0700fe;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001e;
    public static int custom_url_scheme = 0x7f100043;
    public static int gcm_defaultSenderId = 0x7f10004a;
    public static int google_api_key = 0x7f10004b;
    public static int google_app_id = 0x7f10004c;
    public static int google_crash_reporting_api_key = 0x7f10004d;
    public static int google_storage_bucket = 0x7f10004e;
    public static int package_name = 0x7f1000b7;
    public static int project_id = 0x7f1000bd;
    public static int title_activity_main = 0x7f1000c5;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f11000b;
    public static int AppTheme_NoActionBar = 0x7f11000c;
    public static int AppTheme_NoActionBarLaunch = 0x7f11000d;

    private style() {}
  }

  public static final class xml {
    public static int config = 0x7f130000;
    public static int file_paths = 0x7f130001;
    public static int network_security_config = 0x7f130002;

    private xml() {}
  }
}
