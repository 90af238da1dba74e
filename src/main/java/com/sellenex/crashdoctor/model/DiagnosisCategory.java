/*
 * Categories a diagnosis can be filed under, ranging from dependency and version problems to
 * graphics, config and native-library failures, plus UNKNOWN.
 */
package com.sellenex.crashdoctor.model;

public enum DiagnosisCategory {
    MISSING_DEPENDENCY,
    VERSION_CONFLICT,
    WRONG_MINECRAFT_VERSION,
    WRONG_LOADER,
    DUPLICATE_MOD,
    MISSING_CLASS,
    MIXIN_FAILURE,
    MOD_CONFLICT,
    JAVA_VERSION,
    MEMORY,
    GRAPHICS,
    CONFIG_CORRUPTION,
    REGISTRY,
    NETWORK_MISMATCH,
    NATIVE_LIBRARY,
    GENERIC_MOD_EXCEPTION,
    UNKNOWN
}
