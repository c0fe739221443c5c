package com.brasavex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "com.brasavex.app";
	public static final String BUILD_TYPE = "debug";
	public static final int VERSION_CODE = 121;
	public static final String VERSION_NAME = "0.3.2";
	public static final String GATEWAY_BASE = "";
	public static final String ASR_KEY = "";
}
