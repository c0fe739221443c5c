package com.brasavex.app.shared;

/**
 * Auto-generated resource class. The build generates this file
 * to provide access to all resources (layouts, strings, colors, etc.).
 * DO NOT modify this file manually - it is regenerated on every build.
 */
public final class R {

    /**
     * Private constructor to prevent instantiation.
     */
    private R() {
    }
}
