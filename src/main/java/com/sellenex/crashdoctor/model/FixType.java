/*
 * Kinds of remedy a SuggestedFix can propose, with MANUAL used for free-text advice.
 */
package com.sellenex.crashdoctor.model;

public enum FixType {
    INSTALL_MOD,
    UPDATE_MOD,
    DOWNGRADE_MOD,
    REMOVE_MOD,
    DISABLE_MOD,
    CHANGE_JAVA_VERSION,
    ADJUST_MEMORY,
    REGENERATE_CONFIG,
    UPDATE_DRIVERS,
    MANUAL
}
