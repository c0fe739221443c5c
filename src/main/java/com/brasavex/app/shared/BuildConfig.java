package com.brasavex.app.shared;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String LIBRARY_PACKAGE_NAME = "com.brasavex.app.shared";
	public static final String BUILD_TYPE = "debug";
}
