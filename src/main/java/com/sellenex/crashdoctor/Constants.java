/*
 * Holds the mod id and display name used for logging, version lookup and frame filtering.
 */
package com.sellenex.crashdoctor;

/** Mod-wide constants. */
public final class Constants {

    public static final String MOD_ID = "crash_doctor";
    public static final String MOD_NAME = "Crash Doctor";

    private Constants() {}
}
