package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.EnvironmentInfo;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.ownership.PackageOwnershipIndex;
import com.sellenex.crashdoctor.parse.CrashReportInfo;
import com.sellenex.crashdoctor.parse.FileText;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Everything an analyzer needs, gathered once by the runtime and shared across analyzers.
 *
 * @param gameDirectory the Minecraft instance directory
 * @param environment   captured instance and runtime metadata
 * @param mods          installed mods at analysis time
 * @param primaryLog    the main text being analyzed (crash report or log)
 * @param crashReport   parsed crash report, or {@code null} when analyzing a plain log
 * @param ownership     package ownership index built from {@code mods}
 */
public record AnalysisContext(
        Path gameDirectory,
        EnvironmentInfo environment,
        List<ModInfo> mods,
        FileText primaryLog,
        CrashReportInfo crashReport,
        PackageOwnershipIndex ownership) {

    /** The text most analyzers should scan: the crash exception block when present, else the whole log. */
    public String analysisText() {
        // A crash report whose exception block parsed empty still falls through to the full log
        // text.
        if (crashReport != null && !crashReport.exceptionText().isEmpty()) {
            return crashReport.exceptionText();
        }
        // A null log yields an empty string, so analyzers never have to null-check the text.
        return primaryLog != null ? primaryLog.text() : "";
    }

    public String sourceFileName() {
        // Placeholder name used in evidence when there is no log.
        return primaryLog != null ? primaryLog.fileName() : "unknown";
    }

    public Optional<ModInfo> mod(String modId) {
        // Exact, case-sensitive id match. The first match in list order wins.
        return mods.stream().filter(m -> m.id().equals(modId)).findFirst();
    }
}
