/*
 * Runs a fixed, ordered list of analyzers over one shared AnalysisContext and collects every
 * candidate they return. Each analyzer is wrapped so that any Throwable becomes a line in the
 * report's internal errors instead of escaping. Candidates are then sorted by score, highest
 * first, and unwrapped into the DiagnosisResult list that AnalysisReport.primary() reads from.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.rules.RuleAnalyzer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the registered analyzers and merges their ranked candidates into an
 * {@link AnalysisReport}. Analyzers never crash the host game: each one runs isolated and any
 * failure is recorded as an internal analyzer error.
 */
public final class AnalysisPipeline {

    /**
     * Copied into an immutable list, so later changes to the caller's list do not change the run
     * order.
     */
    private final List<CrashAnalyzer> analyzers;

    public AnalysisPipeline(List<CrashAnalyzer> analyzers) {
        this.analyzers = List.copyOf(analyzers);
    }

    /** Pipeline with all built-in analyzers registered. */
    public static AnalysisPipeline createDefault() {
        // Registration order matters for ties: the sort below is stable, so of two candidates
        // scoring 40 the one from the earlier analyzer ranks first.
        return new AnalysisPipeline(List.of(
                new RuleAnalyzer(),
                new LoaderDependencyAnalyzer(),
                new JavaVersionAnalyzer(),
                new ModsFolderScanAnalyzer(),
                new MixinFailureAnalyzer(),
                new MissingClassAnalyzer(),
                new MemoryAnalyzer(),
                new GraphicsAnalyzer(),
                new ConfigCorruptionAnalyzer(),
                new RegistryAnalyzer(),
                new NetworkMismatchAnalyzer(),
                new NativeLibraryAnalyzer(),
                new NativeCrashAnalyzer(),
                new ModChangesAnalyzer(),
                new GenericExceptionAnalyzer()));
    }

    public AnalysisReport run(AnalysisContext context) {
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        for (CrashAnalyzer analyzer : analyzers) {
            try {
                candidates.addAll(analyzer.analyze(context));
            } catch (Throwable t) {
                errors.add(analyzer.id() + ": " + t);
            }
        }

        // Example: scores 75 (config), 60 and 20 (generic) give the order config, then the 60
        // result, then the 20 one.
        List<DiagnosisResult> ranked = candidates.stream()
                .sorted(Comparator.comparingInt(DiagnosisCandidate::score).reversed())
                .map(DiagnosisCandidate::result)
                .toList();
        return new AnalysisReport(ranked, errors);
    }
}
