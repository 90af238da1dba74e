/*
 * Compares the installed mods with the inventory saved at the last successful launch and, when a
 * modest number of mods changed, reports them as one low-scoring informational candidate. Mods are
 * matched by id: ids absent before count as added, a different version string counts as updated,
 * and leftover old ids count as removed. The added and updated mods become suspects, and the lists
 * are capped for display by joinCapped.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.watchdog.ModInventoryFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares the current mod inventory against the last one recorded at a
 * successful launch. A change since the last good launch is weak evidence —
 * correlation, not proof — so this analyzer scores low, and its fix is a
 * suggestion to undo the change rather than a destructive action.
 */
public final class ModChangesAnalyzer implements CrashAnalyzer {
    /**
     * When more than 25 changes are found, so many mods changed that pointing at any of them would
     * mean little, and no candidate is produced.
     */
    private static final int MAX_MEANINGFUL_CHANGES = 25;
    /**
     * Lists longer than eight are cut to eight names plus a count of the rest.
     */
    private static final int MAX_LISTED = 8;

    @Override
    public String id() {
        return "mod-changes";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        if (context.gameDirectory() == null) {
            return List.of();
        }
        // The saved inventory is read from config/crash_doctor/last-good-inventory.json under the
        // game directory; an empty result means no baseline, so no comparison is made.
        List<ModInfo> lastGood = ModInventoryFile.read(
                context.gameDirectory().resolve("config").resolve("crash_doctor").resolve("last-good-inventory.json"));
        if (lastGood.isEmpty()) {
            return List.of();
        }

        // If the saved list repeats an id, the later entry's version overwrites the earlier one.
        Map<String, String> before = new LinkedHashMap<>(); // id → version at last good launch
        for (ModInfo mod : lastGood) {
            before.put(mod.id(), mod.version());
        }
        List<String> added = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        for (ModInfo mod : context.mods()) {
            // Each current mod's entry is removed as it is matched, so the ids still left in the
            // map after the loop are exactly those no longer installed.
            String previousVersion = before.remove(mod.id());
            if (previousVersion == null) {
                added.add(mod.id());
            } else if (!previousVersion.equals(mod.version())) {
                // Versions are compared as exact strings. The entry reads like "examplemod (1.0 ->
                // 1.1)", and the suspect loop below relies on that format.
                updated.add(mod.id() + " (" + previousVersion + " -> " + mod.version() + ")");
            }
        }
        List<String> removed = new ArrayList<>(before.keySet());

        int totalChanges = added.size() + updated.size() + removed.size();
        // For example, 3 added, 2 updated and 1 removed gives 6 changes, which is reported; 0
        // changes or 26 or more changes report nothing.
        if (totalChanges == 0 || totalChanges > MAX_MEANINGFUL_CHANGES) {
            return List.of();
        }

        List<Evidence> evidence = new ArrayList<>();
        if (!added.isEmpty()) {
            evidence.add(Evidence.of("Added since the last successful launch: " + joinCapped(added), 3));
        }
        if (!updated.isEmpty()) {
            evidence.add(Evidence.of("Updated since the last successful launch: " + joinCapped(updated), 3));
        }
        if (!removed.isEmpty()) {
            evidence.add(Evidence.of("Removed since the last successful launch: " + joinCapped(removed), 2));
        }

        // Suspects hold added mods first and then updated mods in current-list order; removed mods
        // are suspects only in the fix text, when nothing was added or updated.
        List<String> suspects = new ArrayList<>(added);
        for (ModInfo mod : context.mods()) {
            // The check uses the id plus " (" as a prefix, so a mod whose id is a prefix of
            // another's, such as "foo" and "foobar", does not match the longer id's entry.
            if (updated.stream().anyMatch(u -> u.startsWith(mod.id() + " ("))) {
                suspects.add(mod.id());
            }
        }

        DiagnosisResult result = new DiagnosisResult(
                "mod-changes/since-last-good",
                DiagnosisCategory.GENERIC_MOD_EXCEPTION,
                Severity.INFORMATIONAL,
                Confidence.MEDIUM,
                "Your mods changed since the last successful launch",
                totalChanges + " mod(s) were added, updated, or removed since the game last reached the "
                        + "title screen successfully. A new problem most often comes from a recent change "
                        + "— but this is a correlation, not proof; check the primary diagnosis above first.",
                evidence,
                List.of(SuggestedFix.manual("If the primary diagnosis is inconclusive, undo the most recent "
                        + "change first: " + joinCapped(suspects.isEmpty() ? removed : suspects))),
                suspects,
                List.of(context.sourceFileName()),
                false,
                false);
        // A fixed score of 25 keeps this correlation-only result below the direct diagnoses from
        // the other analyzers.
        return List.of(new DiagnosisCandidate(result, 25));
    }

    private static String joinCapped(List<String> items) {
        if (items.size() <= MAX_LISTED) {
            return String.join(", ", items);
        }
        // Ten items, for example, give the first eight joined by commas followed by " and 2 more".
        return String.join(", ", items.subList(0, MAX_LISTED)) + " and " + (items.size() - MAX_LISTED) + " more";
    }
}
