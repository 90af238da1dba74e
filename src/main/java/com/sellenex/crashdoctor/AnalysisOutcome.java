package com.sellenex.crashdoctor;

import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.analyze.SuspectRanker;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Result of a single analysis run: the raw report plus ready-to-display text and the source file.
 */
public record AnalysisOutcome(
        Path analyzedFile,
        AnalysisReport report,
        List<SuspectRanker.Suspect> suspects,
        String markdownReport,
        String githubIssueReport,
        Instant analyzedAt) {

    /**
     * False only for the empty outcome built when neither a crash report nor a log exists. In that
     * case the report and text fields are empty.
     */
    public boolean foundFile() {
        return analyzedFile != null;
    }
}
