package dev.pages.islamic_app_96x.twa;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int enableNotification = 2130771968;
    public static int enableSiteSettingsShortcut = 2130771969;
  }

  public static final class color {
    private color() {}

    public static int backgroundColor = 2130837504;
    public static int colorPrimary = 2130837505;
    public static int colorPrimaryDark = 2130837506;
    public static int navigationColor = 2130837507;
    public static int navigationColorDark = 2130837508;
    public static int navigationDividerColor = 2130837509;
    public static int navigationDividerColorDark = 2130837510;
    public static int shortcut_background = 2130837511;
  }

  public static final class drawable {
    private drawable() {}

    public static int shortcut_legacy_background = 2130903041;
    public static int splash = 2130903042;
    public static int widget_bg = 2130903043;
  }

  public static final class id {
    private id() {}

    public static int hroot = 2130968576;
    public static int htext = 2130968577;
    public static int htitle = 2130968578;
    public static int next = 2130968579;
    public static int rest = 2130968580;
    public static int root = 2130968581;
    public static int title = 2130968582;
  }

  public static final class integer {
    private integer() {}

    public static int splashScreenFadeOutDuration = 2131034112;
  }

  public static final class layout {
    private layout() {}

    public static int hadith_widget = 2131099648;
    public static int widget = 2131099649;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131165184;
    public static int ic_maskable = 2131165185;
  }

  public static final class raw {
    private raw() {}

    public static int adhan = 2131230720;
    public static int adhan_aaqib = 2131230721;
    public static int adhan_andrewler = 2131230722;
    public static int adhan_hassan2 = 2131230723;
    public static int adhan_nabawi = 2131230724;
    public static int adhan_refaat = 2131230725;
    public static int web_app_manifest = 2131230726;
  }

  public static final class string {
    private string() {}

    public static int appName = 2131296256;
    public static int assetStatements = 2131296257;
    public static int fallbackType = 2131296258;
    public static int fullScopeUrl = 2131296259;
    public static int generatorApp = 2131296260;
    public static int hostName = 2131296261;
    public static int launchUrl = 2131296262;
    public static int launcherName = 2131296263;
    public static int orientation = 2131296264;
    public static int providerAuthority = 2131296265;
    public static int webManifestUrl = 2131296266;
  }

  public static final class xml {
    private xml() {}

    public static int filepaths = 2131361792;
    public static int hadith_widget_info = 2131361793;
    public static int prayer_widget_info = 2131361794;
    public static int shortcuts = 2131361795;
  }
}
