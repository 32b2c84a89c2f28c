package com.bellato.codexcontrol;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final boolean EXTERNAL_BUILD = true;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "external";
    public static final String APPLICATION_ID = "com.bellato.codexcontrol.external";
    public static final int VERSION_CODE = 379;
    public static final String VERSION_NAME = "5.0.78-external";

}
