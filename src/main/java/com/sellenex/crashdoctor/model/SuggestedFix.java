/*
 * A single proposed remedy; manual builds a MANUAL fix with only a description and leaves modId
 * and targetVersion null.
 */
package com.sellenex.crashdoctor.model;

public record SuggestedFix(FixType type, String description, String modId, String targetVersion) {

    public static SuggestedFix manual(String description) {
        return new SuggestedFix(FixType.MANUAL, description, null, null);
    }
}
