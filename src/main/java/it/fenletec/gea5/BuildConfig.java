package it.fenletec.gea5;

import it.fenletec.gea5.common.BuildName;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.wmbus.config.RadioModel;

public final class BuildConfig {
  public static final String APPLICATION_ID = "it.fenletec.gea5.piaveservizi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "piaveservizi";
  public static final int VERSION_CODE = 376;
  public static final String VERSION_NAME = "376";
  public static final boolean DEBUG = false;

    public static final BuildName buildName = BuildName.PRODUCTION;
    public static final Mode609 mode609 = Mode609.DEFAULT;
    public static final RadioModel radioModel = RadioModel.MBWBLUE;

    // Firebase
    public static final String GEA_FIREBASE_USER = "service-account@maker.example";
    public static final String GEA_FIREBASE_PASS = "YOUR_FIREBASE_PASSWORD";
}
