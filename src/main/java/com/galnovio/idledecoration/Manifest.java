package com.galnovio.idledecoration;

/**
 * Saves values of variables from AndroidManifest.xml
 */
public final class Manifest {

  public static final class permission {
    /**
     * Permission name string used when declaring or checking the broadcast permission; it has to
     * match the name in AndroidManifest.xml exactly.
     */
    public static final String KW_SDK_BROADCAST =
        "com.galnovio.idledecoration.permission.KW_SDK_BROADCAST";
  }

}
