package com.sellenex.crashdoctor.model;

import java.util.Locale;

/** How sure Crash Doctor is of a diagnosis. */
public enum Confidence {
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH,
    /** Direct, conclusive evidence. */
    CONFIRMED;

    /**
     * The key is the lower-cased constant name, for example confidence.crash_doctor.high.
     */
    public String translationKey() {
        return "confidence.crash_doctor." + name().toLowerCase(Locale.ROOT);
    }
}
