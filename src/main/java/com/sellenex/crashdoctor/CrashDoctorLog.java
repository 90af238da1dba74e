package com.sellenex.crashdoctor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared SLF4J logger for Crash Doctor. */
public final class CrashDoctorLog {

    /**
     * The logger is named after the display name, not the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(Constants.MOD_NAME);

    private CrashDoctorLog() {}
}
