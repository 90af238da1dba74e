/*
 * Builds a shareable Markdown report by appending sections in a fixed order to one StringBuilder:
 * a summary and details from the primary diagnosis, the environment, evidence, a suspect ranking,
 * the remaining diagnoses, an exception excerpt, a collapsible mod list and a footer. Sections
 * that depend on the primary diagnosis are skipped when there is none, and other sections are left
 * out when their source data is empty. Nothing is redacted while the text is being built; the
 * finished string goes through the PrivacyRedactor once, as the last step.
 */
package com.sellenex.crashdoctor.report;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.analyze.SuspectRanker;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.EnvironmentInfo;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.redact.PrivacyRedactor;

import java.util.List;
import java.util.Locale;

/**
 * Renders an analysis result as a redacted Markdown report suitable for sharing.
 *
 * <p>Precondition: an {@link AnalysisReport} and the {@link AnalysisContext} it was produced from.
 * <p>Postconditions: the Markdown contains every required report section, has had all sensitive
 *    information redacted, and is safe to write to disk or copy to the clipboard.
 * <p>Invariants: the report never invents log lines.
 */
public final class MarkdownReportGenerator {

    private static final int MAX_EXCEPTION_LINES = 40;

    /**
     * Generates a full Markdown report.
     *
     * @param analysis           the aggregated diagnoses
     * @param context            the parsed input data the diagnoses refer to
     * @param crashDoctorVersion the application version string
     * @param redactor           the privacy redactor applied to every part of the output
     * @return the redacted Markdown document; never null
     */
    public String generate(AnalysisReport analysis,
                           AnalysisContext context,
                           String crashDoctorVersion,
                           PrivacyRedactor redactor) {
        StringBuilder md = new StringBuilder();
        md.append("# Crash Doctor Report\n\n");

        // A null primary signals that no diagnosis exists, and the later sections test for it.
        DiagnosisResult primary = analysis.primary().orElse(null);
        md.append("## Summary\n\n");
        if (primary != null) {
            // Two trailing spaces before the newline are a Markdown hard line break, so these
            // lines stay separate within one paragraph.
            md.append("Likely cause: ").append(primary.title()).append("  \n");
            md.append("Confidence: ").append(label(primary.confidence().name())).append("  \n");
            md.append("Severity: ").append(label(primary.severity().name())).append("  \n");
        } else {
            md.append("No diagnosis could be produced from the analyzed file.  \n");
        }
        md.append("Analyzed file: ").append(context.sourceFileName()).append("\n\n");
        if (context.crashReport() != null && context.crashReport().description() != null) {
            md.append("Crash description: ").append(context.crashReport().description()).append("\n\n");
        }

        if (primary != null) {
            md.append("## Explanation\n\n");
            md.append(primary.plainEnglishExplanation()).append("\n\n");

            if (!primary.suggestedFixes().isEmpty()) {
                md.append("## Recommended Fixes\n\n");
                // Fixes are numbered from 1 in list order.
                int i = 1;
                for (SuggestedFix fix : primary.suggestedFixes()) {
                    md.append(i++).append(". ").append(fix.description()).append("\n");
                }
                md.append("\n");
            }

            if (!primary.suspectedModIds().isEmpty()) {
                md.append("## Relevant Mods\n\n");
                // A suspected id that is not among the installed mods is still listed, marked as
                // not installed, instead of being dropped.
                for (String modId : primary.suspectedModIds()) {
                    ModInfo mod = context.mod(modId).orElse(null);
                    if (mod != null) {
                        md.append("- ").append(mod.displayName())
                                .append(" (`").append(mod.id()).append("`)")
                                .append(" — installed version ").append(mod.version()).append("\n");
                    } else {
                        md.append("- `").append(modId).append("` (not currently installed)\n");
                    }
                }
                md.append("\n");
            }
        }

        appendEnvironment(md, context.environment());

        if (primary != null && !primary.evidence().isEmpty()) {
            md.append("## Evidence\n\n");
            for (Evidence evidence : primary.evidence()) {
                md.append("- ").append(evidence.message());
                // A source location is added only when a file is known and lineStart is positive;
                // zero or a negative value is treated as having no line.
                if (evidence.sourceFile() != null && evidence.lineStart() > 0) {
                    md.append(" _(").append(evidence.sourceFile())
                            .append(", line ").append(evidence.lineStart()).append(")_");
                }
                md.append("\n");
                if (evidence.excerpt() != null && !evidence.excerpt().isBlank()) {
                    // Each excerpt line gets a "  > " prefix so that it renders as a quote under
                    // its list item.
                    evidence.excerpt().lines().forEach(line -> md.append("  > ").append(line).append("\n"));
                }
            }
            md.append("\n");
        }

        // The ranking is computed from the whole analysis and context, not only from the primary
        // diagnosis, so it can appear even when primary is null.
        List<SuspectRanker.Suspect> suspects = SuspectRanker.rank(analysis, context);
        if (!suspects.isEmpty()) {
            md.append("## Suspect Ranking\n\n");
            int rank = 1;
            for (SuspectRanker.Suspect suspect : suspects) {
                md.append(rank++).append(". **").append(suspect.displayName())
                        .append("** (`").append(suspect.modId()).append("`)\n");
                for (String reason : suspect.reasons()) {
                    md.append("   - ").append(reason).append("\n");
                }
            }
            md.append("\n");
        }

        // Every diagnosis after the first is listed as an alternative; with zero or one diagnosis
        // this list is empty and the section is omitted.
        List<DiagnosisResult> others = analysis.diagnoses().size() > 1
                ? analysis.diagnoses().subList(1, analysis.diagnoses().size())
                : List.of();
        if (!others.isEmpty()) {
            md.append("## Other Possible Causes\n\n");
            for (DiagnosisResult other : others) {
                md.append("- ").append(other.title())
                        .append(" (confidence: ").append(label(other.confidence().name())).append(")\n");
            }
            md.append("\n");
        }

        // The excerpt comes from the context's analysis text, not from the parsed crash report.
        String excerpt = extractExceptionExcerpt(context.analysisText());
        if (!excerpt.isEmpty()) {
            md.append("## Relevant Exception\n\n```text\n").append(excerpt).append("\n```\n\n");
        }

        md.append("<details>\n<summary>Installed Mods (").append(context.mods().size()).append(")</summary>\n\n");
        // Mods are sorted by id without regard to case, so "Create" comes before "jei".
        context.mods().stream()
                .sorted((a, b) -> a.id().compareToIgnoreCase(b.id()))
                .forEach(mod -> md.append("- `").append(mod.id()).append("` ")
                        .append(mod.displayName()).append(" ").append(mod.version()).append("\n"));
        md.append("\n</details>\n\n");

        md.append("---\n");
        md.append("Generated by Crash Doctor ").append(crashDoctorVersion).append(".\n");
        // Analyzer failures are joined with "; " into a single footer line.
        if (!analysis.internalErrors().isEmpty()) {
            md.append("Some analyzers failed internally and were skipped: ")
                    .append(String.join("; ", analysis.internalErrors())).append("\n");
        }

        // Redacting the assembled document covers mod names, evidence, file names and the excerpt
        // with the same rules in one pass.
        return redactor.redact(md.toString());
    }

    private static void appendEnvironment(StringBuilder md, EnvironmentInfo env) {
        // Every environment field is printed as returned, with no fallback for missing values.
        md.append("## Environment\n\n");
        md.append("- Minecraft: ").append(env.minecraftVersion()).append("\n");
        md.append("- Loader: ").append(env.loaderName()).append(" ").append(env.loaderVersion()).append("\n");
        md.append("- Java: ").append(env.javaVersion()).append("\n");
        md.append("- Operating system: ").append(env.operatingSystem()).append("\n");
        md.append("- Architecture: ").append(env.architecture()).append("\n");
        md.append("- Allocated memory: ").append(env.maxHeapMb()).append(" MB\n\n");
    }

    /** Extracts the most relevant exception block from the analyzed text: the first line that
     * looks like a Java exception header, followed by the lines after it, up to
     * {@link #MAX_EXCEPTION_LINES} lines in total. */
    static String extractExceptionExcerpt(String text) {
        // An empty result makes the caller leave out the exception section.
        if (text == null || text.isEmpty()) {
            return "";
        }
        List<String> lines = text.lines().toList();
        int start = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Stripping lets indented headers match; the excerpt itself keeps the original,
            // unstripped lines.
            String line = lines.get(i).strip();
            // The match allows an optional "Exception in thread ..." prefix, then a dotted name
            // ending in Exception or Error, then an optional ":" message.
            // "java.lang.NullPointerException: x" matches; "Caused by: ..." and "at ..." lines do
            // not, because spaces cannot appear in the name part. Only the first match is used.
            if (line.matches("(?:Exception in thread .*)?[\\w$.]+(?:Exception|Error)(?::.*)?")) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return "";
        }
        // Math.min keeps the end inside the list when the header is near the end of the text.
        int end = Math.min(lines.size(), start + MAX_EXCEPTION_LINES);
        return String.join("\n", lines.subList(start, end)).stripTrailing();
    }

    /**
     * Turns an enum constant name into display text: "VERY_HIGH" becomes "very high" after
     * lowercasing and replacing underscores, then "Very high" once the first letter is
     * capitalized.
     */
    private static String label(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
