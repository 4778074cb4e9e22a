package ru.syvano.app;

/**
 * Wrapper class for modules to find generated resources.
 */
public final class R {
  private R() {}

  /**
   * Wrapper class for drawable resources.
   */
  public static final class drawable {
    public static int bg_broadcast = 2131230799;

    public static int bg_city = 2131230800;

    public static int bg_dialog = 2131230801;

    public static int bg_official = 2131230802;

    public static int bg_sky = 2131230803;

    public static int bg_standart = 2131230804;

    public static int gift_bouquet = 2131230834;

    public static int gift_crown = 2131230835;

    public static int gift_dragon = 2131230836;

    public static int gift_rose = 2131230837;

    public static int gift_townhall = 2131230838;

    public static int gold_aura_strip = 2131230839;

    public static int ic_launcher_clear = 2131230848;

    public static int ic_launcher_foreground = 2131230849;

    public static int sin_coin_art = 2131230863;

    public static int soul_smoke_strip = 2131230864;

    private drawable() {}
  }

  /**
   * Wrapper class for color resources.
   */
  public static final class color {
    public static int bg_card = 2131099681;

    public static int bg_hover = 2131099682;

    public static int bg_main = 2131099683;

    public static int error_red = 2131099712;

    public static int gold = 2131099715;

    public static int gold_dark = 2131099716;

    public static int ic_launcher_background = 2131099719;

    public static int online_green = 2131099734;

    public static int text_muted = 2131099755;

    public static int text_primary = 2131099756;

    public static int text_secondary = 2131099757;

    private color() {}
  }

  /**
   * Wrapper class for string resources.
   */
  public static final class string {
    public static int app_name = 2131689500;

    public static int gcm_defaultSenderId = 2131689559;

    public static int google_api_key = 2131689563;

    public static int google_app_id = 2131689564;

    public static int google_crash_reporting_api_key = 2131689565;

    public static int google_storage_bucket = 2131689566;

    public static int project_id = 2131689637;

    private string() {}
  }

  /**
   * Wrapper class for style resources.
   */
  public static final class style {
    public static int Theme_Milana = 2131755279;

    private style() {}
  }

  /**
   * Wrapper class for mipmap resources.
   */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_full = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  /**
   * Wrapper class for xml resources.
   */
  public static final class xml {
    public static int file_paths = 2131886080;

    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
