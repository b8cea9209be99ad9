package com.galnovio.idledecoration.resources;

/**
 * Saves real ids of variables from resources folder and subfolders
 */
public final class R {
  private R() { }

  public static final class xml {
    private xml() { }

    public static final int network_security_config = 2131820551;
  }

  public static final class style {
    private style() { }

    public static final int BaseUnityTheme = 2131689633;
    public static final int UnityThemeSelector = 2131689750;
    public static final int UnityThemeSelector_Translucent = 2131689751;
  }

  public static final class string {
    private string() { }

    public static final int app_name = 2131623971;
  }
}
