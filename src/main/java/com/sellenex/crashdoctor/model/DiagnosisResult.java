/*
 * Immutable record of a single analyzer finding, with its evidence, fixes, suspected mods and
 * affected files.
 */
package com.sellenex.crashdoctor.model;

import java.util.List;

/** One finding produced by the analyzer. */
public record DiagnosisResult(
        String id,
        DiagnosisCategory category,
        Severity severity,
        Confidence confidence,
        String title,
        String plainEnglishExplanation,
        List<Evidence> evidence,
        List<SuggestedFix> suggestedFixes,
        List<String> suspectedModIds,
        List<String> affectedFiles,
        boolean worldSafetyRisk,
        boolean automaticallyRepairable
) {
    /**
     * The four lists are replaced with List.copyOf copies, so later changes to the caller's lists
     * don't show up here and the record's lists can't be modified; a null list or a null element
     * throws NullPointerException.
     */
    public DiagnosisResult {
        evidence = List.copyOf(evidence);
        suggestedFixes = List.copyOf(suggestedFixes);
        suspectedModIds = List.copyOf(suspectedModIds);
        affectedFiles = List.copyOf(affectedFiles);
    }
}
