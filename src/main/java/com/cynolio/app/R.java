package com.cynolio.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_stat = 2131099669;
  }
  public static final class id {
    private id() {}
    public static int wimg = 2131165272;
    public static int wroot = 2131165273;
  }
  public static final class layout {
    private layout() {}
    public static int widget = 2131296263;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131361792;
  }
  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 2131492883;
    public static int google_api_key = 2131492884;
    public static int google_app_id = 2131492885;
    public static int google_crash_reporting_api_key = 2131492886;
    public static int google_storage_bucket = 2131492887;
    public static int project_id = 2131492888;
  }
  public static final class xml {
    private xml() {}
    public static int widget_info = 2131689472;
  }
}
