package com.allaren.ficc;

public final class BuildConfig {
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 211;
	public static final String VERSION_NAME = "2.1.1";
	public static final String FLAVOR = "qq";
	public static final String APPLICATION_ID = "com.allaren.ficc";
	public static final boolean DEBUG = false;
}
