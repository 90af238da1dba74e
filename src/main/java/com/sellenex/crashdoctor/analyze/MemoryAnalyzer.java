package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses {@code java.lang.OutOfMemoryError}. The two common variants get different
 * treatment, because the obvious fix is only correct for one of them:
 *
 * <ul>
 *   <li><strong>Heap exhaustion</strong> ({@code Java heap space}, {@code GC overhead limit
 *       exceeded}, or no detail at all). The classic answer is "raise -Xmx". Crash Doctor gives
 *       that answer <em>only</em> when the allocated heap is genuinely low. If a large heap (e.g.
 *       12&nbsp;GB) was already allocated yet the game still ran out, raising it further fixes
 *       nothing — the real problem is more likely a memory leak or a mod over-allocating, so the
 *       fix is different.</li>
 *   <li><strong>Native / off-heap exhaustion</strong> ({@code Metaspace}, {@code Direct buffer
 *       memory}, failure to create a native thread, or a "reserve" failure). This is <em>not</em>
 *       fixed by raising {@code -Xmx}; it is more often a too-high heap allocation leaving no room
 *       for the rest, a 32-bit Java install, or a mod holding off-heap resources.</li>
 * </ul>
 *
 * <p>An explicit {@code OutOfMemoryError} in the log is treated as {@link Confidence#HIGH}: it is
 * the JVM's own report of failure, but it says nothing about which mod is to blame, so the fix
 * advice stays at the memory level.</p>
 */
public final class MemoryAnalyzer implements CrashAnalyzer {

    /**
     * Group 1 is whatever follows the error name on the same line, possibly empty. Only the first
     * OutOfMemoryError in the text is examined.
     */
    private static final Pattern OOM = Pattern.compile(
            "java\\.lang\\.OutOfMemoryError:?[ \\t]*([^\\r\\n]*)");

    @Override
    public String id() {
        return "memory";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        Matcher m = OOM.matcher(context.analysisText());
        if (!m.find()) {
            return List.of();
        }

        String detail = m.group(1).strip();
        long maxHeapMb = context.environment().maxHeapMb();

        // No detail at all is treated as heap exhaustion. Heap kinds are tested before native
        // kinds, so detail text matching both is handled as heap.
        boolean heapKind = detail.isEmpty()
                || detail.contains("heap space")
                || detail.contains("GC overhead");
        boolean nativeKind = detail.contains("Direct buffer")
                || detail.contains("Metaspace")
                || detail.contains("native thread")
                || detail.contains("reserve");

        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "The game ran out of memory (" + (detail.isEmpty() ? "heap" : detail) + ").", 5));
        evidence.add(Evidence.of("The current maximum heap for this game instance is about "
                + maxHeapMb + " MB.", 3));

        String explanation;
        List<SuggestedFix> fixes = new ArrayList<>();
        // Raise-memory advice is given for a heap below 3072 MB (3 GB), and for an unknown heap (0 or
        // less). For example, 2048 qualifies and 4096 does not.
        if (heapKind && maxHeapMb < 3072) {
            explanation = "The game exhausted its memory, and only about " + maxHeapMb + " MB was "
                    + "allocated — that is low for a modded instance. Increasing the allocation is a "
                    + "reasonable first step here.";
            fixes.add(new SuggestedFix(FixType.ADJUST_MEMORY,
                    "Raise the allocated memory in your launcher to around 4096 MB.", null, null));
        } else if (heapKind) {
            explanation = "The game exhausted its memory even though a generous amount (" + maxHeapMb
                    + " MB) was allocated. Adding more RAM would only delay the problem — a mod is "
                    + "more likely leaking or over-allocating memory.";
            fixes.add(SuggestedFix.manual("If this started recently, suspect the most recently "
                    + "added or updated mods first."));
            fixes.add(SuggestedFix.manual("Export the report and share it — the memory failure "
                    + "location can help a developer identify the leaking mod."));
        } else if (nativeKind) {
            explanation = "The failure is in native (off-heap) memory, not the normal game memory. "
                    + "This can be caused by too-high heap allocation leaving no room for the rest, "
                    + "32-bit Java, or a mod using native resources heavily.";
            fixes.add(SuggestedFix.manual("Make sure you use 64-bit Java and are not allocating "
                    + "nearly all of your system RAM to the game."));
        } else {
            // Detail is never empty here, since empty detail is already classed as heap. It is an
            // unrecognised variant shown verbatim.
            explanation = "The game ran out of memory (" + detail + ").";
            fixes.add(SuggestedFix.manual("Export the report for further investigation."));
        }

        // The detail text is part of the id, so different OOM variants get separate ids. Empty
        // detail maps to "memory/heap".
        DiagnosisResult result = new DiagnosisResult(
                "memory/" + (detail.isEmpty() ? "heap" : detail),
                DiagnosisCategory.MEMORY,
                Severity.FATAL,
                Confidence.HIGH,
                "The game ran out of memory",
                explanation,
                evidence,
                fixes,
                // Out-of-memory is not attributable to a specific mod by itself.
                List.of(),
                List.of(context.sourceFileName()),
                false, false);
        return List.of(new DiagnosisCandidate(result, 72));
    }
}
