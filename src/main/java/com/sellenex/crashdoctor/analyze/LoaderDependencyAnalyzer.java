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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses Fabric and Forge dependency failures, using installed mod names for Forge where
 * available.
 *
 * <p>The two loaders phrase the same problem very differently, so each has its own pattern set,
 * unified at the end into the shared vocabulary:</p>
 *
 * <ul>
 *   <li><strong>Fabric</strong> lists a human-readable solution block, and states each constraint
 *       as {@code Mod 'X' (id) ver requires ... which is missing!}. We parse the per-mod clauses
 *       (they carry the versions) and attach the proposed solutions as evidence.</li>
 *   <li><strong>Forge</strong> is more regular: {@code Mod ID: 'json', Requested by: 'X',
 *       Expected range: '[1.0.0,)', Actual version: 'MISSING'}.</li>
 * </ul>
 *
 * <p>Confidence is {@link Confidence#CONFIRMED}: these are the loaders' own verdicts, not
 * inferences. Nothing downloads or installs anything — every fix is advisory.</p>
 */
public final class LoaderDependencyAnalyzer implements CrashAnalyzer {

    /**
     * Fabric per-mod constraint clause, e.g.
     * {@code Mod 'Some Mod' (somemod) 1.0.0 requires version 0.100.6+1.21.1 of Fabric API, which is missing!}
     * or {@code ... requires any version of mod 'Iris' (iris), which is missing!}.
     *
     * <p>Groups: 1 requiring mod name, 2 requiring mod id, 3 requiring mod version (optional),
     * 4 requirement clause ("any version" or "version X"), 5 dependency name (quoted form),
     * 6 dependency id (quoted form), 7 dependency id (unquoted form), 8 trailing status.</p>
     */
    private static final Pattern FABRIC_REQUIRES = Pattern.compile(
            "Mod '(.+)' \\(([\\w.-]+)\\)(?: ([\\w.+-]+))? requires (any version|version [^,]+?) of "
                    + "(?:mod )?(?:'(.+)' \\(([\\w.-]+)\\)|([\\w.-]+))(.*)$",
            Pattern.MULTILINE);

    /** Fabric's proposed remedies, e.g. {@code - Update fabric-api to version 0.100.6+1.21.1 or later.} */
    private static final Pattern FABRIC_SOLUTION = Pattern.compile(
            "^\\s*-\\s+((?:Install|Update|Replace|Remove) .+?)\\s*$",
            Pattern.MULTILINE);

    /** Version conflict variant of the trailing status: {@code wrong version is present: 0.98.0+1.20.1}. */
    private static final Pattern WRONG_VERSION_PRESENT = Pattern.compile(
            "wrong version is present: ([\\w.+-]+)");

    /**
     * Forge dependency failure: {@code Mod ID: 'json', Requested by: 'X', Expected range: '[1.0.0,)', Actual version: 'MISSING'}.
     */
    private static final Pattern FORGE_DEPENDENCY = Pattern.compile(
            "Mod ID: '([\\w.-]+)', Requested by: '([\\w.-]+)', Expected range: '([^']+)', Actual version: '([^']+)'");

    @Override
    public String id() {
        return "loader-dependency";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        // Both loaders' parsers always run, and Fabric candidates come before Forge ones. A text
        // matching both formats yields candidates from each.
        candidates.addAll(parseFabric(context, text));
        candidates.addAll(parseForge(context, text));
        return candidates;
    }

    // ------------------------------------------------------------ Fabric

    private List<DiagnosisCandidate> parseFabric(AnalysisContext context, String text) {
        List<DiagnosisCandidate> candidates = new ArrayList<>();

        // Solutions are gathered once from the whole text and attached to every Fabric failure.
        // They are not matched to the clause they address.
        List<String> solutions = new ArrayList<>();
        Matcher solution = FABRIC_SOLUTION.matcher(text);
        while (solution.find()) {
            solutions.add(solution.group(1));
        }

        Matcher m = FABRIC_REQUIRES.matcher(text);
        while (m.find()) {
            String requiringName = m.group(1);
            String requiringId = m.group(2);
            String versionClause = m.group(4);
            // The unquoted form gives only an id, which then serves as both display name and id.
            String targetName = m.group(5) != null ? m.group(5) : m.group(7);
            String targetId = m.group(6) != null ? m.group(6) : m.group(7);
            String tail = m.group(8) == null ? "" : m.group(8);

            // The wrong-version test comes first, so a tail with both statuses is treated as a
            // version conflict.
            Matcher wrongVersion = WRONG_VERSION_PRESENT.matcher(tail);
            boolean isWrongVersion = wrongVersion.find();
            boolean isMissing = tail.contains("which is missing");
            // Clauses whose tail has neither status are constraints that were satisfied or merely
            // listed, and they produce no candidate.
            if (!isWrongVersion && !isMissing) {
                continue; // a plain constraint line, not a failure
            }

            List<Evidence> evidence = new ArrayList<>();
            evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                    "The loader reported: " + m.group().strip(), 5).withMod(requiringId));
            for (String s : solutions) {
                evidence.add(Evidence.of("The loader proposed: " + s, 2));
            }

            List<SuggestedFix> fixes = new ArrayList<>();
            DiagnosisCategory category;
            String title;
            String explanation;
            if (isWrongVersion) {
                // Read before the category branch because both the explanation and the downgrade
                // fix quote this installed version.
                String installed = wrongVersion.group(1);
                category = DiagnosisCategory.VERSION_CONFLICT;
                title = "Wrong version of " + targetName + " for " + requiringName;
                explanation = requiringName + " requires " + versionClause + " of " + targetName
                        + ", but version " + installed + " is installed. The two mods cannot work "
                        + "together as currently installed.";
                // The version clause is passed as the fix constraint verbatim, e.g. "version
                // 0.100.6+1.21.1" or "any version".
                fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                        "Update " + targetName + " so it satisfies \"" + versionClause + "\".",
                        targetId, versionClause));
                fixes.add(new SuggestedFix(FixType.DOWNGRADE_MOD,
                        "Or use an older " + requiringName + " that accepts " + targetName
                                + " " + installed + ".", requiringId, null));
            } else {
                category = DiagnosisCategory.MISSING_DEPENDENCY;
                title = requiringName + " is missing a required mod";
                explanation = requiringName + " requires " + versionClause + " of " + targetName
                        + ", but it is not installed. The game cannot start until the dependency is "
                        + "added (or " + requiringName + " is removed).";
                fixes.add(new SuggestedFix(FixType.INSTALL_MOD,
                        "Install " + targetName + " (" + versionClause + ") from the same place you "
                                + "got " + requiringName + ".", targetId, versionClause));
                fixes.add(new SuggestedFix(FixType.DISABLE_MOD,
                        "Or remove " + requiringName + " if you no longer want it.", requiringId, null));
            }

            // The id combines requiring and target ids, so a Fabric and a Forge report of the same
            // pair produce the same id. Every loader failure scores 95.
            candidates.add(new DiagnosisCandidate(new DiagnosisResult(
                    "loader-dependency/" + requiringId + "/" + targetId,
                    category, Severity.FATAL, Confidence.CONFIRMED,
                    title, explanation, evidence, fixes,
                    distinct(requiringId, targetId),
                    List.of(context.sourceFileName()), false, false), 95));
        }
        return candidates;
    }

    // ------------------------------------------------------------ Forge

    private List<DiagnosisCandidate> parseForge(AnalysisContext context, String text) {
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        // Unlike Fabric, Forge entries are taken as failures without a status check; the actual
        // version alone decides missing versus conflict.
        Matcher m = FORGE_DEPENDENCY.matcher(text);
        while (m.find()) {
            String targetId = m.group(1);
            String requiringId = m.group(2);
            String expectedRange = m.group(3);
            String actual = m.group(4);
            // Any actual value containing "MISSING" counts as absent. Everything else is treated
            // as a version that is installed but out of range.
            boolean missing = actual.contains("MISSING");

            // Forge names only ids. The display name comes from the installed mod when found,
            // otherwise the raw id is shown.
            String requiringName = context.mod(requiringId).map(ModInfo::displayName).orElse(requiringId);

            List<Evidence> evidence = List.of(Evidence.inFile(context.sourceFileName(), -1, -1,
                    "Forge reported that '" + requiringId + "' expects '" + targetId
                            + "' in range " + expectedRange + " but found " + actual + ".", 5)
                    .withMod(requiringId));

            List<SuggestedFix> fixes = new ArrayList<>();
            String title;
            String explanation;
            if (missing) {
                title = requiringName + " is missing a required mod";
                explanation = requiringName + " requires the mod '" + targetId + "' (version range "
                        + expectedRange + "), but it is not installed.";
                fixes.add(new SuggestedFix(FixType.INSTALL_MOD,
                        "Install '" + targetId + "' matching " + expectedRange + ".",
                        targetId, expectedRange));
                fixes.add(new SuggestedFix(FixType.DISABLE_MOD,
                        "Or remove " + requiringName + " if you no longer want it.", requiringId, null));
            } else {
                title = "Wrong version of " + targetId + " for " + requiringName;
                explanation = requiringName + " requires '" + targetId + "' in range " + expectedRange
                        + ", but version " + actual + " is installed.";
                // A Forge conflict gets only the update fix. The range alone does not say whether
                // an older requiring mod would help.
                fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                        "Change '" + targetId + "' to a version within " + expectedRange + ".",
                        targetId, expectedRange));
            }

            candidates.add(new DiagnosisCandidate(new DiagnosisResult(
                    "loader-dependency/" + requiringId + "/" + targetId,
                    missing ? DiagnosisCategory.MISSING_DEPENDENCY : DiagnosisCategory.VERSION_CONFLICT,
                    Severity.FATAL, Confidence.CONFIRMED,
                    title, explanation, evidence, fixes,
                    distinct(requiringId, targetId),
                    List.of(context.sourceFileName()), false, false), 95));
        }
        return candidates;
    }

    /**
     * Keeps the requiring id first and collapses the pair to one entry when both ids are equal.
     */
    private static List<String> distinct(String a, String b) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(a);
        ids.add(b);
        return List.copyOf(ids);
    }
}
