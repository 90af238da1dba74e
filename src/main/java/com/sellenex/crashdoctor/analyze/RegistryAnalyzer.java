/*
 * Reads the crash text and returns at most one registry diagnosis. The registry signal is checked
 * first and takes priority over an invalid-identifier match. On that path, namespaces are
 * collected from lines that look like missing-entry reports and compared with the installed mods
 * from the context. Namespaces that no installed mod provides decide the title, confidence and
 * score. With no registry signal, an invalid identifier gives a lower-scored error diagnosis;
 * otherwise the result is empty.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses registry damage: entries that disappeared (almost always because a mod was removed
 * after content had been created), and malformed namespaces/identifiers.
 *
 * <p>The missing-namespace case is the one that turns a dead world into an unfixable one, so it
 * earns WORLD_RISK and leads with a reinstall suggestion — before any other recommendation.
 */
public final class RegistryAnalyzer implements CrashAnalyzer {

    /**
     * Case-insensitive, and a single match anywhere is enough to take the missing-entries path,
     * even when the text also contains an invalid identifier.
     */
    private static final Pattern REGISTRY_SIGNAL = Pattern.compile(
            "(?i)Missing (?:required )?registr(?:y|ies)|Unknown registry (?:key|element)"
                    + "|Registry remapping failed|Errors? in currently selected data ?packs? prevented"
                    + "|Failed to load registries");

    /**
     * Case-sensitive, and each alternative runs to the end of its line so the match can serve
     * directly as a one-line evidence excerpt.
     */
    private static final Pattern INVALID_ID = Pattern.compile(
            "ResourceLocationException[^\\r\\n]*|Non \\[a-z0-9_.-\\] character[^\\r\\n]*");

    /** Any line resembling a missing/unknown registry entry, e.g. {@code  - somemod:widget (minecraft:block)}. */
    private static final Pattern MISSING_ENTRY_LINE = Pattern.compile(
            "(?i)^.*(?:missing|unknown|removed|not found).*$|^\\s+[a-z0-9_.-]+:[a-z0-9_./-]+\\s*$",
            Pattern.MULTILINE);

    /**
     * Group 1 is the namespace and group 2 is the path. Only the path may contain '/', so
     * "somemod:blocks/widget" yields namespace "somemod". An all-digit namespace is skipped, so the
     * "12:34" of a log timestamp such as "[12:34:56]" is not an identifier.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("\\b(?!\\d+:)([a-z0-9_.-]+):([a-z0-9_./-]+)\\b");

    @Override
    public String id() {
        return "registry";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        boolean registrySignal = REGISTRY_SIGNAL.matcher(text).find();
        // The matcher is created here but only searched after the registry branch has been ruled
        // out.
        Matcher invalid = INVALID_ID.matcher(text);

        if (registrySignal) {
            // Deduplicated in first-seen order, so the evidence items and the joined names follow
            // the order in the text.
            Set<String> namespaces = missingNamespaces(text);
            // A namespace counts as removed only when the context has no mod with that id; for
            // "somemod:widget" with no mod "somemod", removed is ["somemod"].
            List<String> removed = namespaces.stream()
                    .filter(ns -> context.mod(ns).isEmpty())
                    .toList();
            List<Evidence> evidence = new ArrayList<>();
            evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                    "The game reported missing or unknown registry entries.", 5));
            // One evidence item per namespace, tagged with that namespace as its mod. It weighs 4
            // when nobody provides the namespace and 2 when the mod is still installed, both below
            // the general entry's 5.
            for (String ns : namespaces) {
                boolean installed = context.mod(ns).isPresent();
                evidence.add(Evidence.of(
                        "Entries from the namespace '" + ns + "' are missing"
                                + (installed ? ", although the mod is still installed."
                                : ", and no installed mod provides that namespace."),
                        installed ? 2 : 4).withMod(ns));
            }
            List<SuggestedFix> fixes = new ArrayList<>();
            String title;
            String explanation;
            Confidence confidence;
            // Any removed namespace selects the HIGH-confidence branch. An empty list, including
            // when no namespace was found at all, falls to the MEDIUM datapack explanation.
            if (!removed.isEmpty()) {
                title = "World content from a removed mod is missing";
                confidence = Confidence.HIGH;
                String names = String.join(", ", removed);
                explanation = "The world (or a datapack) references content from '" + names + "', but no "
                        + "installed mod provides it anymore. This usually means the mod was removed or renamed "
                        + "after the world was created. Opening the world in this state can permanently delete "
                        + "its blocks, items, and entities.";
                // Added first so the reinstall advice leads the fix list, ahead of the backup
                // advice.
                fixes.add(SuggestedFix.manual(
                        "Reinstall the missing mod(s): " + names
                                + " — the same version you used before, if possible."));
                fixes.add(SuggestedFix.manual(
                        "If you removed the mod on purpose, make a full backup of the world folder "
                                + "before opening the world without it."));
            } else {
                title = "Registry or datapack loading failed";
                confidence = Confidence.MEDIUM;
                explanation = "The game failed to load its registries or datapacks. A broken datapack or "
                        + "a mod that failed to register its content can both cause this; the evidence does "
                        + "not single out one mod.";
                fixes.add(SuggestedFix.manual(
                        "Remove recently added datapacks from the world's datapacks folder and retry."));
                fixes.add(SuggestedFix.manual("Back up the world before experimenting with mod or datapack changes."));
            }
            // Severity is WORLD_RISK in both branches; only the title, confidence, explanation,
            // fixes and the removed list differ. The removed list is empty in the generic branch.
            DiagnosisResult result = new DiagnosisResult(
                    "registry/missing-entries",
                    DiagnosisCategory.REGISTRY,
                    Severity.WORLD_RISK,
                    confidence,
                    title,
                    explanation,
                    evidence,
                    fixes,
                    removed,
                    List.of(context.sourceFileName()),
                    true,
                    false
            );
            // Scores 78 when a removed mod was identified and 60 otherwise; both rank above the
            // invalid-identifier score of 55.
            return List.of(new DiagnosisCandidate(result, removed.isEmpty() ? 60 : 78));
        }

        // Only the first invalid-identifier match is used.
        if (invalid.find()) {
            // The excerpt is the matched line stripped of surrounding whitespace; no mod is named,
            // so the list after the fixes is empty.
            DiagnosisResult result = new DiagnosisResult(
                    "registry/invalid-identifier",
                    DiagnosisCategory.REGISTRY,
                    Severity.ERROR,
                    Confidence.MEDIUM,
                    "An invalid resource identifier was used",
                    "Something registered a resource with characters Minecraft does not allow (identifiers must "
                            + "be lowercase a-z, 0-9, and _ . -). This is typically a bug in a mod or a typo in "
                            + "a datapack or config file.",
                    List.of(Evidence.inFile(context.sourceFileName(), -1, -1,
                            "The game rejected an identifier.", 4).withExcerpt(invalid.group().strip())),
                    List.of(SuggestedFix.manual("Check recently edited configs and datapacks for uppercase "
                            + "letters or spaces in identifiers; otherwise report the excerpt to the mod author.")),
                    List.of(),
                    List.of(context.sourceFileName()),
                    false,
                    false
            );
            return List.of(new DiagnosisCandidate(result, 55));
        }
        // Neither signal matched, so this analyzer contributes no candidate.
        return List.of();
    }

    /**
     * Works in two passes: it first picks lines that look like missing-entry reports, then pulls
     * every namespace:path identifier out of each such line.
     */
    private static Set<String> missingNamespaces(String text) {
        Set<String> namespaces = new LinkedHashSet<>();
        Matcher lines = MISSING_ENTRY_LINE.matcher(text);
        while (lines.find()) {
            Matcher ids = IDENTIFIER.matcher(lines.group());
            while (ids.find()) {
                String ns = ids.group(1);
                // Skips "minecraft", "java" and any namespace containing a dot. For example, "  -
                // somemod:widget (minecraft:block)" adds only "somemod".
                if (!ns.equals("minecraft") && !ns.equals("java") && !ns.contains(".")) {
                    namespaces.add(ns);
                }
            }
        }
        // Empty when no line yields a usable namespace, which sends analyze to its generic branch.
        return namespaces;
    }
}
