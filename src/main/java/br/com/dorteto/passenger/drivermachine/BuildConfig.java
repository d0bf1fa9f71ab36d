package br.com.dorteto.passenger.drivermachine;

public final class BuildConfig {
  public static final String APPLICATION_ID = "br.com.dorteto.passenger.drivermachine";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_URL = "";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 410;
  public static final String VERSION_NAME = "9.1";
}
