/*
 * Reports a broken config file when the text holds both a parser error and a config path. It
 * records where the error is, names the file and, when possible, the owning mod and the line. The
 * first parser error match, the first config path and the first "line N" in the text are each
 * found on their own and are not required to be related. It returns at most one candidate with a
 * fixed score of 75, which is above anything GenericExceptionAnalyzer scores.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects corrupted configuration files reported by TOML/JSON/YAML parsers. */
public final class ConfigCorruptionAnalyzer implements CrashAnalyzer {

    /**
     * Matches a known parser exception name or a "Failed to load/loading config file" phrase, plus
     * the rest of that line, which becomes the evidence excerpt.
     */
    private static final Pattern PARSE_ERROR = Pattern.compile(
            "(JsonSyntaxException|JsonParseException|MalformedJsonException|TomlParseException"
                    + "|(?:core\\.io\\.)?ParsingException|YAMLException|Failed (?:to load|loading) config file)"
                    + "[^\\r\\n]*");
    /**
     * Matches a relative path under config/ with either slash style. The lazy quantifier stops at
     * the first supported extension, so "config/a.json.bak" yields "config/a.json".
     */
    private static final Pattern CONFIG_FILE = Pattern.compile(
            "config[/\\\\][\\w ./\\\\-]+?\\.(?:json5?|toml|ya?ml|properties|cfg)");
    /**
     * Taken from anywhere in the analysis text, not only from the matched error line.
     */
    private static final Pattern LINE = Pattern.compile("line (\\d+)");

    @Override
    public String id() {
        return "config-corruption";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        Matcher error = PARSE_ERROR.matcher(text);
        // Both a parse error and a config path are required; either one alone yields no candidate.
        if (!error.find()) {
            return List.of();
        }
        Matcher file = CONFIG_FILE.matcher(text);
        if (!file.find()) {
            return List.of();
        }

        // Example: "config\\foo-bar.toml" becomes "config/foo-bar.toml", and the name after the
        // last slash is "foo-bar.toml".
        String configPath = file.group().replace('\\', '/');
        String fileName = configPath.substring(configPath.lastIndexOf('/') + 1);
        String owner = guessOwningMod(context, fileName);

        Matcher line = LINE.matcher(text);
        String lineDetail = line.find() ? " The problem is around line " + line.group(1) + "." : "";

        List<Evidence> evidence = new ArrayList<>();
        // Line numbers -1 mean the position within the source file is unknown; weight 5 makes the
        // parse failure the strongest evidence.
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                        "The file '" + configPath + "' could not be parsed.", 5)
                .withExcerpt(error.group().strip()));
        if (owner != null) {
            evidence.add(Evidence.of("The file name matches the installed mod '" + owner + "'.", 2)
                    .withMod(owner));
        }

        // The id includes the file name, so different broken files give distinct diagnoses.
        // Confidence is HIGH only when a mod could be linked to the file.
        DiagnosisResult result = new DiagnosisResult(
                "config-corruption/" + fileName,
                DiagnosisCategory.CONFIG_CORRUPTION,
                Severity.ERROR,
                owner != null ? Confidence.HIGH : Confidence.MEDIUM,
                "A configuration file is corrupted: " + fileName,
                "The configuration file '" + configPath + "' contains a syntax error and could not be read."
                        + lineDetail
                        + " This usually comes from a manual edit or an interrupted write. The game or mod"
                        + " cannot use the file until it is fixed.",
                evidence,
                List.of(
                        SuggestedFix.manual("Open '" + configPath + "' and fix the syntax error"
                                + (lineDetail.isEmpty() ? "." : lineDetail)),
                        new SuggestedFix(
                                FixType.REGENERATE_CONFIG,
                                "Or back the file up (rename it), then let the game regenerate a fresh default"
                                        + " on next launch. Your settings in it will reset.",
                                owner,
                                null)),
                owner != null ? List.of(owner) : List.of(),
                List.of(configPath),
                false,
                false);

        return List.of(new DiagnosisCandidate(result, 75));
    }

    /**
     * Compares the stem before the first dot, lower-cased with '-' turned into '_', against each
     * mod id in list order, and returns the first mod that matches. Example: "foo-bar.client.toml"
     * gives "foo_bar", which matches the id "foo_bar" (equal), "foo" (stem starts with "foo_") or
     * "foo_bar_extra" (id starts with the stem). It returns null when nothing matches.
     */
    private static String guessOwningMod(AnalysisContext context, String fileName) {
        // Match the file stem (config/<fileName>.toml) against installed mod ids.
        String stem = fileName.contains(".") ? fileName.substring(0, fileName.indexOf('.')) : fileName;
        String normalized = stem.toLowerCase(Locale.ROOT).replace('-', '_');
        for (ModInfo mod : context.mods()) {
            String id = mod.id().toLowerCase(Locale.ROOT);
            if (normalized.equals(id) || normalized.startsWith(id + "_") || id.startsWith(normalized)) {
                return mod.id();
            }
        }
        return null;
    }
}
