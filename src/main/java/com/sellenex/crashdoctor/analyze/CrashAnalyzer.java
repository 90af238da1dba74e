package com.sellenex.crashdoctor.analyze;

import java.util.List;

/**
 * A unit of diagnosis logic. Implementations should be stateless and tolerant of partial or
 * malformed input, and return {@link DiagnosisCandidate}s.
 */
public interface CrashAnalyzer {

    String id();

    /**
     * Anything thrown here is caught by the pipeline and recorded as an internal error under id().
     */
    List<DiagnosisCandidate> analyze(AnalysisContext context);
}
