package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.ModInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ranks installed mods as possible causes by combining three independent signals:
 *
 * <ol>
 *   <li>diagnoses that named a mod (weighted by diagnosis rank and confidence),</li>
 *   <li>mod-related evidence (weighted lightly),</li>
 *   <li>recency: when only a small minority of installed mods changed recently, those recent
 *       changes deserve suspicion.</li>
 * </ol>
 */
public final class SuspectRanker {

    private SuspectRanker() {
    }

    /** One ranked suspect with the reasons backing it. */
    public record Suspect(String modId, String displayName, int score, List<String> reasons) {
    }

    private static final int MAX_SUSPECTS = 5;

    /** Files younger than this count as "recently changed". */
    private static final Duration RECENT_WINDOW = Duration.ofHours(72);

    /** More than this fraction of changed jars and we stop calling them suspicious. */
    private static final double RECENT_FRACTION_LIMIT = 0.30;

    public static List<Suspect> rank(AnalysisReport analysis, AnalysisContext context) {
        Map<String, Integer> scores = new LinkedHashMap<>();
        Map<String, List<String>> reasons = new LinkedHashMap<>();

        List<DiagnosisResult> diagnoses = analysis.diagnoses();
        for (int rank = 0; rank < diagnoses.size(); rank++) {
            DiagnosisResult diagnosis = diagnoses.get(rank);
            // Earlier diagnoses get more weight.
            int base = (diagnoses.size() - rank) * 10 + diagnosis.confidence().ordinal() * 5;
            for (String modId : diagnosis.suspectedModIds()) {
                // Crash Doctor never accumulates a score from diagnoses, evidence or recency.
                if (modId.equals(Constants.MOD_ID)) {
                    continue;
                }
                add(scores, reasons, modId, base,
                        "Named by diagnosis \"" + diagnosis.title() + "\" ("
                                + diagnosis.confidence().name().toLowerCase(Locale.ROOT) + " confidence)");
            }
            for (Evidence evidence : diagnosis.evidence()) {
                if (evidence.relatedModId() != null && !evidence.relatedModId().equals(Constants.MOD_ID)) {
                    // Evidence adds twice its weight but no reason line, so it can lift a mod's
                    // rank without being listed among its reasons.
                    add(scores, reasons, evidence.relatedModId(), evidence.weight() * 2, null);
                }
            }
        }

        // This runs after diagnosis scoring so that alreadySuspect reflects those scores.
        applyRecencySignal(context, scores, reasons);

        // Sorting is by total score, highest first. The stream is ordered, so ties keep
        // first-added order. At most MAX_SUSPECTS are returned.
        return scores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(MAX_SUSPECTS)
                .map(entry -> new Suspect(
                        entry.getKey(),
                        context.mod(entry.getKey()).map(ModInfo::displayName).orElse(entry.getKey()),
                        entry.getValue(),
                        List.copyOf(reasons.getOrDefault(entry.getKey(), List.of()))))
                .toList();
    }

    private static void applyRecencySignal(AnalysisContext context,
                                           Map<String, Integer> scores,
                                           Map<String, List<String>> reasons) {
        List<ModInfo> withJars = context.mods().stream()
                .filter(mod -> mod.jarPath() != null && Files.isRegularFile(mod.jarPath()))
                .toList();
        if (withJars.size() < 5) {
            return; // too few mods for "most are old, some are new" to mean anything
        }
        Instant cutoff = Instant.now().minus(RECENT_WINDOW);
        List<ModInfo> recent = new ArrayList<>();
        for (ModInfo mod : withJars) {
            try {
                if (Files.getLastModifiedTime(mod.jarPath()).toInstant().isAfter(cutoff)) {
                    recent.add(mod);
                }
            } catch (IOException ignored) {
                // Unreadable timestamps simply do not vote.
            }
        }
        // Example: with 20 jars, 6 recent gives 0.30, which is not above the limit, so the signal
        // applies. 7 recent gives 0.35, so it is skipped.
        if (recent.isEmpty() || (double) recent.size() / withJars.size() > RECENT_FRACTION_LIMIT) {
            return;
        }
        for (ModInfo mod : recent) {
            if (mod.id().equals(Constants.MOD_ID)) {
                continue;
            }
            boolean alreadySuspect = scores.containsKey(mod.id());
            // A recent mod already named elsewhere gets 15. A recent mod with no other signal gets
            // only 6.
            add(scores, reasons, mod.id(), alreadySuspect ? 15 : 6,
                    "Its file was added or updated in the last "
                            + RECENT_WINDOW.toHours() + " hours");
        }
    }

    private static void add(Map<String, Integer> scores, Map<String, List<String>> reasons,
                            String modId, int score, String reason) {
        scores.merge(modId, score, Integer::sum);
        if (reason != null) {
            List<String> list = reasons.computeIfAbsent(modId, k -> new ArrayList<>());
            // A repeated reason is listed once, but its score is still added every time.
            if (!list.contains(reason)) {
                list.add(reason);
            }
        }
    }
}
