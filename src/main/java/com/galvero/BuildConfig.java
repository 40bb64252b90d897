package com.galvero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.picmateapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.2";
  public static final boolean BACKUP_SERVICE_ENABLE = true;
  public static final boolean IMPORT_SERVICE_ENABLE = true;
  public static final String ROOT_FOLDER_GDRIVE = "GalveRo";
  public static final boolean LOCATIONS_SERVICE_ENABLE = true;
  public static final String SUPPORT_EMAIL = "support@mail.example";
  public static final boolean SYNC_SERVICE_ENABLE = true;
}
