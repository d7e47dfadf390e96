package com.valnevel.schoolpapers;

public final class BuildConfig {
    public static final String API_ORIGIN = "https://schoolpapers-staging.example";
    public static final String APPLICATION_ID = "com.valnevel.schoolpapers.dev";
    public static final String CHANNEL = "DEV";
    public static final String DATABASE_NAME = "school-papers-staging.db";
    public static final String ENVIRONMENT = "Staging";
    public static final boolean ISOLATED_ACCEPTANCE =  false ;
    public static final String VAULT_NAME = "school-papers-staging";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "dev";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.3.0-dev.6";
}
