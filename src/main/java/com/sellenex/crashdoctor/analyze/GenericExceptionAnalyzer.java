/*
 * Builds one fallback diagnosis from the chain with the most stack frames. It skips wrapper
 * exceptions to reach the meaningful cause and attributes that cause's frames to installed mods
 * through FrameAttribution. When the cause has no mod frames, it scans every link of the chain
 * instead, and that lowers confidence. The closest frame per mod becomes evidence, and the closest
 * overall names the suspect. Confidence sets the score (60, 40 or 20), so more specific analyzers
 * outrank it in the pipeline.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.parse.ExceptionChain;
import com.sellenex.crashdoctor.parse.ExceptionChainParser;
import com.sellenex.crashdoctor.parse.ParsedException;
import com.sellenex.crashdoctor.parse.StackFrame;
import com.sellenex.crashdoctor.parse.WrapperExceptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Catch-all analyzer that identifies the most relevant exception in a stack trace — skipping
 * wrapper exceptions like {@code InvocationTargetException} — and attributes it to the installed
 * mod whose package appears on that exception.
 *
 * <p>The central question it answers is whether the relevant stack frame belongs to a specific
 * installed mod. Frames that cannot be attributed are marked unknown rather than guessed.
 */
public final class GenericExceptionAnalyzer implements CrashAnalyzer {

    @Override
    public String id() {
        return "generic-exception";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        // With no parsable chain, pickPrimaryChain is empty and the analyzer returns nothing.
        List<ExceptionChain> chains = ExceptionChainParser.parse(context.analysisText());
        Optional<ExceptionChain> primary = pickPrimaryChain(chains);
        if (primary.isEmpty()) {
            return List.of();
        }
        ExceptionChain chain = primary.get();
        // The cause chosen here drives the title id, the explanation, the first evidence item and
        // the first attribution pass.
        ParsedException cause = chain.meaningfulCause(WrapperExceptions.DEFAULT);

        List<Evidence> evidence = new ArrayList<>();
        // The cause's header line is used as both start and end of the location; weight 3 ranks it
        // above the per-frame evidence.
        evidence.add(Evidence.inFile(
                        context.sourceFileName(),
                        cause.headerLine(),
                        cause.headerLine(),
                        "The earliest meaningful exception is " + cause.exceptionClass()
                                + (firstLine(cause.message()).isEmpty()
                                        ? ""
                                        : ": " + firstLine(cause.message())),
                        3)
                .withExcerpt(excerptOf(cause)));

        // Reference comparison: the note appears only when a wrapper was actually skipped.
        if (cause != chain.outermost()) {
            evidence.add(Evidence.of("Outer wrapper exceptions (e.g. "
                            + chain.outermost().exceptionClass()
                            + ") were skipped; they only carried the real cause.", 1));
        }

        // Ownership attribution over the cause's own frames (the root cause this section names),
        // with a deduplicated whole-chain fallback only when the cause carried no attributable
        // frames. Frame index stays local to the owning section for display purposes.
        List<FrameAttribution.ModHit> hits = modHits(cause.frames(), context);
        // Records whether hits came from the cause itself; this decides between HIGH or MEDIUM and
        // forced LOW below.
        boolean fromMeaningfulCause = !hits.isEmpty();
        if (hits.isEmpty()) {
            // In the fallback, each link's frame indices start at 0 within that link, so index 0
            // of an outer wrapper ties with index 0 of the root.
            for (ParsedException link : chain.causalSequence()) {
                hits.addAll(modHits(link.frames(), context));
            }
        }

        // Insertion order keeps mods in first-seen order. merge keeps the hit with the lower frame
        // index, and on ties it keeps the earlier hit.
        Map<String, FrameAttribution.ModHit> bestHitPerMod = new LinkedHashMap<>();
        for (FrameAttribution.ModHit hit : hits) {
            bestHitPerMod.merge(
                    hit.modId(), hit, (a, b) -> a.frameIndex() <= b.frameIndex() ? a : b);
        }

        String suspectId = null;
        Confidence confidence;
        if (bestHitPerMod.isEmpty()) {
            confidence = Confidence.LOW;
        } else {
            // min keeps the first of equal indices, so on a tie the mod seen first in trace order
            // becomes the suspect.
            FrameAttribution.ModHit best = bestHitPerMod.values().stream()
                    .min(Comparator.comparingInt(FrameAttribution.ModHit::frameIndex))
                    .orElseThrow();
            suspectId = best.modId();
            // HIGH requires a hit in the cause's own frames, within its top three frames (indices
            // 0 to 2), and owned by a single mod. Example: an unambiguous hit at index 3 gives
            // MEDIUM, and any fallback hit gives LOW.
            if (fromMeaningfulCause && best.frameIndex() <= 2 && !best.ambiguous()) {
                confidence = Confidence.HIGH;
            } else if (fromMeaningfulCause) {
                confidence = Confidence.MEDIUM;
            } else {
                confidence = Confidence.LOW;
            }
            // One evidence item per mod, showing a 1-based frame number. Hits in the top three
            // frames weigh 2, the rest 1.
            for (FrameAttribution.ModHit hit : bestHitPerMod.values()) {
                evidence.add(Evidence.inFile(
                                context.sourceFileName(),
                                -1,
                                -1,
                                "Stack frame " + (hit.frameIndex() + 1) + " of the "
                                        + (fromMeaningfulCause ? "failing exception" : "exception chain")
                                        + " references " + hit.frame().className() + ", which belongs to '"
                                        + hit.modId() + "'"
                                        + (hit.ambiguous() ? " (shared package, ownership ambiguous)" : ""),
                                hit.frameIndex() <= 2 ? 2 : 1)
                        .withMod(hit.modId()));
            }
        }

        // Falls back to the raw mod id when the suspect has no matching installed entry.
        String suspectName = suspectId == null
                ? null
                : context.mod(suspectId).map(ModInfo::displayName).orElse(suspectId);
        String title = suspectName != null
                ? "Crash involving " + suspectName
                : "Crash with no clearly responsible mod";

        StringBuilder explanation = new StringBuilder();
        explanation
                .append("The game failed with ")
                .append(cause.simpleClassName());
        String message = firstLine(cause.message());
        if (!message.isEmpty()) {
            // Only the first line of the message is shown, capped at 160 characters.
            explanation.append(" (\"").append(truncate(message, 160)).append("\")");
        }
        explanation.append(". ");
        if (suspectName != null) {
            explanation.append("The failure occurred in code belonging to ").append(suspectName)
                    .append(", which makes it the most likely place to start investigating. ")
                    .append("This does not prove the mod is broken on its own — another mod may be ")
                    .append("interacting with it.");
        } else {
            explanation.append("No installed mod could be linked to the failing code, so the cause ")
                    .append("is uncertain. The exported report contains the details a mod developer ")
                    .append("or support helper would need.");
        }

        List<SuggestedFix> fixes = new ArrayList<>();
        if (suspectId != null) {
            String installed =
                    context.mod(suspectId).map(ModInfo::version).orElse("unknown");
            fixes.add(new SuggestedFix(
                    FixType.UPDATE_MOD,
                    "Check for an update to " + suspectName + " (installed: " + installed + ").",
                    suspectId,
                    null));
            fixes.add(SuggestedFix.manual("Search the issue tracker of " + suspectName
                    + " for this error, or report it there with the exported Crash Doctor report."));
        } else {
            fixes.add(SuggestedFix.manual("Export the support report and share it with the modpack"
                    + " or mod support channel."));
            fixes.add(SuggestedFix.manual("If the crash is reproducible, try disabling recently added mods first."));
        }

        // Severity is FATAL only when the text was parsed as a crash report, and ERROR for plain
        // logs. The category becomes UNKNOWN when no suspect was found.
        DiagnosisResult result = new DiagnosisResult(
                "generic/" + cause.simpleClassName(),
                suspectId != null ? DiagnosisCategory.GENERIC_MOD_EXCEPTION : DiagnosisCategory.UNKNOWN,
                context.crashReport() != null ? Severity.FATAL : Severity.ERROR,
                confidence,
                title,
                explanation.toString(),
                evidence,
                fixes,
                suspectId != null ? List.of(suspectId) : List.of(),
                List.of(context.sourceFileName()),
                false,
                false);

        // These scores stay below ConfigCorruptionAnalyzer's fixed 75, so a config parse error
        // outranks this fallback.
        int score =
                switch (confidence) {
                    case HIGH -> 60;
                    case MEDIUM -> 40;
                    default -> 20;
                };
        return List.of(new DiagnosisCandidate(result, score));
    }

    /** Attributed mod frames for one exception section, excluding this mod's own frames. */
    private static List<FrameAttribution.ModHit> modHits(
            List<StackFrame> frames, AnalysisContext context) {
        // Copied into a mutable list so the removeIf below and the later addAll can change it.
        List<FrameAttribution.ModHit> hits =
                new ArrayList<>(FrameAttribution.modFrames(frames, context.ownership()));
        // Frames from this mod's own package are dropped so the analyzer never names itself as the
        // suspect.
        hits.removeIf(hit -> hit.modId().equals(Constants.MOD_ID));
        return hits;
    }

    /** Picks the chain most likely to be the real failure: the one with the most stack frames. */
    private static Optional<ExceptionChain> pickPrimaryChain(List<ExceptionChain> chains) {
        // Ties keep the first chain in parse order; an empty list gives an empty Optional.
        return chains.stream().max(Comparator.comparingInt(ExceptionChain::totalFrames));
    }

    /**
     * Null gives ""; strip also drops a trailing '\r' left by CRLF text.
     */
    private static String firstLine(String text) {
        if (text == null) {
            return "";
        }
        int newline = text.indexOf('\n');
        return (newline >= 0 ? text.substring(0, newline) : text).strip();
    }

    /**
     * The result never exceeds max characters. Example: 200 characters with max 160 become the
     * first 159 plus "…".
     */
    private static String truncate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /**
     * Excerpt is the exception class, its first message line when present, and at most three raw
     * frames, each on its own indented line.
     */
    private static String excerptOf(ParsedException exception) {
        StringBuilder sb = new StringBuilder();
        sb.append(exception.exceptionClass());
        if (!firstLine(exception.message()).isEmpty()) {
            sb.append(": ").append(firstLine(exception.message()));
        }
        exception.frames().stream()
                .limit(3)
                .forEach(frame -> sb.append("\n    ").append(frame.raw()));
        return sb.toString();
    }
}
