package com.norletia.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.nxtpro.browser";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 34;

  public static final String VERSION_NAME = "1.0";
  public static final String PLACE_CONFIG_URL = "";

  public static final String CERT_PINS = "7f4f635a7f3252292d335b504055272f3a4b7360167b5b5b3d3b3c3a035f5a4e762903755e176d066206637066385c45141a405335052f351f220e52787c3262";

  public static final String FB_ANDROID_APP_ID = "YOUR_FIREBASE_APP_ID";

  public static final String FB_APP_ID = "YOUR_FIREBASE_APP_ID";

  public static final String FB_BUCKET = "YOUR_FIREBASE_BUCKET";

  public static final String FB_K1 = "00320927094b3e023561032f551f3c646c5a70";

  public static final String FB_K2 = "780d322d1b4a4437210b1732587b4e4460096277";

  public static final String FB_PROJECT = "YOUR_FIREBASE_PROJECT_ID";

  public static final String FB_SENDER = "YOUR_FIREBASE_SENDER_ID";

  public static final String FB_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID";

  public static final boolean SIDE_BY_SIDE = true;
}
