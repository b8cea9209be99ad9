package com.milefen.gaming;

/**
 * The server environment, read once when this class loads (after GameSDK.initialize): Dev when the
 * manifest's GALNOVIO_DEBUGABLE is true.
 */
public class ApiConfig {

  public enum Environment {
    Dev,
    Production
  }

  /**
   * Evaluated once, when the class loads; later changes to the debug flag do not move it.
   */
  public static Environment environment =
      GameSDK.isDebugable() ? Environment.Dev : Environment.Production;

  public static String baseUrl =
      environment == Environment.Dev ? "http://203.0.113.10:8070" : "https://r.sdk.example";
}
