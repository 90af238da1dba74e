package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.DiagnosisResult;

import java.util.List;
import java.util.Optional;

/** Output of the analysis pipeline: ranked diagnoses plus any analyzer-internal errors. */
public record AnalysisReport(List<DiagnosisResult> diagnoses, List<String> internalErrors) {

    public Optional<DiagnosisResult> primary() {
        // The first entry is the highest-scored diagnosis, because the pipeline sorts descending.
        // The result is empty when no analyzer produced a candidate.
        return diagnoses.isEmpty() ? Optional.empty() : Optional.of(diagnoses.get(0));
    }
}
