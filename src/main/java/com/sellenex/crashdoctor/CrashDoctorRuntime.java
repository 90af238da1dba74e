/*
 * Runs one analysis end to end. It picks a file, reads its tail, and parses it as a crash report
 * when the name says so. It then builds an AnalysisContext around a cached ownership index, runs
 * the default pipeline, and drops LOW diagnoses unless the config allows them. Suspects are ranked
 * and Markdown and issue text are rendered from that filtered report, and a history entry may be
 * appended. The only shared state is the static ownership cache and its mod count, which
 * ownershipIndex guards with double-checked locking.
 */
package com.sellenex.crashdoctor;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.AnalysisPipeline;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.analyze.SuspectRanker;
import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.EnvironmentInfo;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.ownership.PackageOwnershipIndex;
import com.sellenex.crashdoctor.parse.CrashReportInfo;
import com.sellenex.crashdoctor.parse.CrashReportParser;
import com.sellenex.crashdoctor.parse.FileText;
import com.sellenex.crashdoctor.parse.LogDiscovery;
import com.sellenex.crashdoctor.parse.SafeFileReader;
import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.redact.PrivacyRedactor;
import com.sellenex.crashdoctor.report.GitHubIssueGenerator;
import com.sellenex.crashdoctor.report.MarkdownReportGenerator;
import com.sellenex.crashdoctor.watchdog.CrashDoctorConfig;
import com.sellenex.crashdoctor.watchdog.CrashHistoryStore;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Wires the entire analysis pipeline together: discovery → parsing → analysis → suspect ranking →
 * report generation.
 *
 * <p>The expensive ownership index is built lazily and cached; it is rebuilt only when the number
 * of installed mods changes between platform queries.
 */
public final class CrashDoctorRuntime {

    /**
     * Volatile so the unlocked fast path in ownershipIndex sees a fully built index published by
     * another thread.
     */
    private static volatile PackageOwnershipIndex cachedOwnership;
    /**
     * Mod count the cached index was built for. The cache is keyed only by this count, so the
     * index is rebuilt whenever the current list size differs from it.
     */
    private static volatile int cachedOwnershipModCount = -1;

    private CrashDoctorRuntime() {}

    /** Analyzes the newest crash report, falling back to the newest log. */
    public static AnalysisOutcome analyzeLatest() {
        Path gameDir = Services.PLATFORM.gameDirectory();
        // A crash report wins; the supplier passed to or() only looks up latest.log when no crash
        // report exists.
        Optional<Path> target = LogDiscovery.newestCrashReport(gameDir)
                .or(() -> LogDiscovery.latestLog(gameDir));
        // With nothing to analyze, the outcome has a null path (so foundFile() is false), an empty
        // report, no suspects and empty report strings.
        if (target.isEmpty()) {
            return new AnalysisOutcome(
                    null, new AnalysisReport(List.of(), List.of()), List.of(), "", "", Instant.now());
        }
        return analyzeFile(target.get());
    }

    /** Analyzes a specific file (crash report or log). */
    public static AnalysisOutcome analyzeFile(Path file) {
        // Mods are queried on every call; their count also decides below whether the cached
        // ownership index is still usable.
        Path gameDir = Services.PLATFORM.gameDirectory();
        List<ModInfo> mods = Services.PLATFORM.installedMods();

        // Only the last 4 MiB of the file are read.
        FileText text = SafeFileReader.readTail(file, SafeFileReader.DEFAULT_MAX_BYTES)
                .orElseGet(() -> new FileText(file, "", false));

        // The file type is chosen by name alone. Any other file leaves crashReport null, and
        // AnalysisContext.analysisText then falls back to the whole text. An unreadable file
        // arrives here as empty text and still runs through the pipeline.
        boolean isCrashReport = file.getFileName().toString().startsWith("crash-");
        CrashReportInfo crashReport = isCrashReport ? CrashReportParser.parse(text.text()) : null;

        EnvironmentInfo environment = EnvironmentInfo.capture(
                Services.PLATFORM.minecraftVersion(),
                Services.PLATFORM.loaderName(),
                Services.PLATFORM.loaderVersion());

        AnalysisContext context = new AnalysisContext(
                gameDir, environment, mods, text, crashReport, ownershipIndex(mods));

        AnalysisReport report = AnalysisPipeline.createDefault().run(context);
        CrashDoctorConfig config = CrashWatchdog.config();
        // Filtering happens before suspect ranking and report rendering, so hidden LOW diagnoses
        // affect neither. Internal errors are carried over unchanged.
        if (!config.showLowConfidence()) {
            report = new AnalysisReport(report.diagnoses().stream()
                    .filter(d -> d.confidence() != Confidence.LOW).toList(), report.internalErrors());
        }
        List<SuspectRanker.Suspect> suspects = SuspectRanker.rank(report, context);

        // Redaction is applied only inside the generators; the AnalysisReport kept in the outcome
        // is not redacted here.
        PrivacyRedactor redactor =
                config.privacyRedaction() ? PrivacyRedactor.fromSystem() : PrivacyRedactor.disabled();
        String markdown = new MarkdownReportGenerator().generate(report, context, version(mods), redactor);
        String issue = new GitHubIssueGenerator().generate(report, context, version(mods), redactor);

        // History gets the already-filtered report, so its primary is the top diagnosis left after
        // the LOW filter.
        if (config.saveHistory()) {
            recordHistory(gameDir, file, report, suspects);
        }

        CrashDoctorLog.LOGGER.info("Analyzed {}: {} diagnosis candidate(s)", file.getFileName(), report.diagnoses().size());
        return new AnalysisOutcome(file, report, suspects, markdown, issue, Instant.now());
    }

    /**
     * Writes one line per analysis. With no diagnosis the title falls back to "No clear cause
     * identified" and category and confidence to "UNKNOWN". The suspect is the top-ranked mod id,
     * or null when there are no suspects.
     */
    private static void recordHistory(
            Path gameDir, Path file, AnalysisReport report, List<SuspectRanker.Suspect> suspects) {
        try {
            DiagnosisResult primary = report.primary().orElse(null);
            new CrashHistoryStore(gameDir).append(new CrashHistoryStore.Entry(
                    System.currentTimeMillis(),
                    file.getFileName().toString(),
                    primary != null ? primary.title() : "No clear cause identified",
                    primary != null ? primary.category().name() : "UNKNOWN",
                    primary != null ? primary.confidence().name() : "UNKNOWN",
                    suspects.isEmpty() ? null : suspects.get(0).modId()));
        } catch (RuntimeException e) {
            // A failed history write is logged at debug level only, so it never prevents the
            // outcome from being returned.
            CrashDoctorLog.LOGGER.debug("Could not record history entry", e);
        }
    }

    /**
     * Double-checked locking: the first check avoids the lock when the cached index matches, and
     * the second, under the class lock, stops two threads from both building.
     */
    private static PackageOwnershipIndex ownershipIndex(List<ModInfo> mods) {
        PackageOwnershipIndex index = cachedOwnership;
        if (index == null || cachedOwnershipModCount != mods.size()) {
            synchronized (CrashDoctorRuntime.class) {
                // The value is re-read under the lock because another thread may have finished a
                // build while this one was waiting.
                index = cachedOwnership;
                if (index == null || cachedOwnershipModCount != mods.size()) {
                    index = PackageOwnershipIndex.build(mods);
                    // The index is written before the count. A reader that lands between the two
                    // writes sees a mismatch, takes the lock and finds both already updated.
                    cachedOwnership = index;
                    cachedOwnershipModCount = mods.size();
                    CrashDoctorLog.LOGGER.debug("Built package ownership index: {} packages", index.knownPackageCount());
                }
            }
        }
        return index;
    }

    /**
     * Reads this mod's own version from the installed list, giving "dev" when no entry has its id.
     */
    private static String version(List<ModInfo> mods) {
        return mods.stream()
                .filter(m -> m.id().equals(Constants.MOD_ID))
                .map(ModInfo::version)
                .findFirst()
                .orElse("dev");
    }
}
