/*
 * Levels of seriousness for a finding, declared from INFORMATIONAL up to WORLD_RISK.
 */
package com.sellenex.crashdoctor.model;

import java.util.Locale;

public enum Severity {
    INFORMATIONAL,
    WARNING,
    ERROR,
    FATAL,
    /** Risk of damaging a world. */
    WORLD_RISK;

    /**
     * Example: WORLD_RISK yields severity.crash_doctor.world_risk.
     */
    public String translationKey() {
        return "severity.crash_doctor." + name().toLowerCase(Locale.ROOT);
    }
}
