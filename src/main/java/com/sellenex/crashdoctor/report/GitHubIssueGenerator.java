package com.sellenex.crashdoctor.report;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.redact.PrivacyRedactor;

/**
 * Generates a shortened, structured GitHub issue body containing diagnosis details and a crash excerpt.
 *
 * <p>Precondition: AnalysisReport and AnalysisContext; crashDoctorVersion is non-null; PrivacyRedactor is non-null.
 * <p>Postconditions: the whole body is redacted via PrivacyRedactor, and the
 *    crash excerpt is truncated to {@link #MAX_EXCEPTION_LINES} lines.
 */
public final class GitHubIssueGenerator {

    private static final int MAX_EXCEPTION_LINES = 30;

    /**
     * Produces the GitHub issue markdown body.
     *
     * @param analysis the analysis output (may contain zero diagnoses)
     * @param context the parsed analysis input
     * @param crashDoctorVersion the version identifier included for traceability
     * @param redactor the privacy redactor applied to the whole body
     *
     * @return a markdown document suitable as a GitHub issue body
     */
    public String generate(AnalysisReport analysis,
                           AnalysisContext context,
                           String crashDoctorVersion,
                           PrivacyRedactor redactor) {
        // With no primary diagnosis, a fallback description is written and the mod and evidence
        // sections are skipped.
        DiagnosisResult primary = analysis.primary().orElse(null);

        StringBuilder md = new StringBuilder();
        md.append("### Description\n\n");
        if (primary != null) {
            md.append(primary.title()).append(".\n\n");
            md.append(primary.plainEnglishExplanation()).append("\n\n");
        } else {
            md.append("The game crashed; no automated diagnosis was possible. ")
                    .append("Crash details below.\n\n");
        }

        // Crash phase
        if (context.crashReport() != null && context.crashReport().description() != null) {
            md.append("Crash phase: `").append(context.crashReport().description()).append("`\n\n");
        }

        // Involved mods
        if (primary != null && !primary.suspectedModIds().isEmpty()) {
            md.append("### Involved mods\n\n");
            for (String modId : primary.suspectedModIds()) {
                ModInfo mod = context.mod(modId).orElse(null);
                // A suspected id missing from the context is shown as "(not installed)" instead of
                // a version.
                md.append("- `").append(modId).append("` ")
                        .append(mod != null ? mod.version() : "(not installed)")
                        .append("\n");
            }
            md.append("\n");
        }

        // Environment
        md.append("### Environment\n\n");
        md.append("- Minecraft ").append(context.environment().minecraftVersion())
                .append(", ").append(context.environment().loaderName())
                .append(" ").append(context.environment().loaderVersion()).append("\n");
        md.append("- Java ").append(context.environment().javaVersion())
                .append(", ").append(context.environment().operatingSystem())
                .append(" (").append(context.environment().architecture()).append(")\n");
        // Either mod id counts as Connector being present.
        if (context.mod("connectormod").isPresent() || context.mod("connector").isPresent()) {
            md.append("- Sinytra Connector is installed (Fabric mods run on Forge)\n");
        }
        md.append("- Modpack with ").append(context.mods().size()).append(" mods installed\n\n");

        // Evidence
        if (primary != null && !primary.evidence().isEmpty()) {
            md.append("### Evidence\n\n");
            for (Evidence item : primary.evidence()) {
                md.append("- ").append(redactor.redact(item.message())).append("\n");
            }
            md.append("\n");
        }

        // Relevant crash excerpt
        String exceptionText = context.crashReport() != null ? context.crashReport().exceptionText() : "";
        if (!exceptionText.isBlank()) {
            md.append("### Relevant crash excerpt\n\n```\n");
            // Each line is redacted on its own, so no pattern can match across line breaks. Only
            // the first 30 lines are emitted.
            exceptionText.lines().limit(MAX_EXCEPTION_LINES).forEach(line ->
                    md.append(redactor.redact(line)).append("\n"));
            // lines() is streamed a second time to count. Exactly 30 lines prints no truncation
            // note; 31 or more does.
            if (exceptionText.lines().count() > MAX_EXCEPTION_LINES) {
                md.append("... (truncated — full crash report available on request)\n");
            }
            md.append("```\n\n");
            // Printed only when an excerpt was emitted.
            md.append("From `").append(context.sourceFileName()).append("`. ")
                    .append("The full crash report and mod list are available on request.\n\n");
        }

        // Footer
        md.append("<sub>Diagnosis generated by Crash Doctor ").append(crashDoctorVersion)
                .append(". Personal data redacted.</sub>\n");

        return redactor.redact(md.toString());
    }
}
