package com.galvero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission names declared by this app, under its application id.
   */
  public static final class permission {
    /**
     * Permission to receive remote notifications from Google Play Services
     **/
    public static final String C2D_MESSAGE = "com.picmateapp.permission.C2D_MESSAGE";
  }
}
