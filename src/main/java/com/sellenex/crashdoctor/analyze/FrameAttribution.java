package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.ownership.ClassOrigin;
import com.sellenex.crashdoctor.ownership.ClassOriginClassifier;
import com.sellenex.crashdoctor.ownership.PackageOwnershipIndex;
import com.sellenex.crashdoctor.parse.StackFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Resolves mod ownership for stack frames in a specific frame list.
 */
public final class FrameAttribution {

    /** A stack frame attributed to an installed mod at a specific position in the trace. */
    public record ModHit(String modId, StackFrame frame, int frameIndex, boolean ambiguous) {}

    private FrameAttribution() {}

    /**
     * Lists installed-mod frames in the given frames, in trace order. Frames owned by several
     * mods ("ambiguous") are reported once per candidate mod so callers can decide how to
     * present that honestly.
     */
    public static List<ModHit> modFrames(List<StackFrame> frames, PackageOwnershipIndex ownership) {
        List<ModHit> hits = new ArrayList<>();
        // Without an index nothing can be attributed, so the result is empty.
        if (ownership == null) {
            return hits;
        }
        // frameIndex is the position within the given list, not within the whole trace.
        for (int i = 0; i < frames.size(); i++) {
            StackFrame frame = frames.get(i);
            // Only frames classified as mod code are considered; all others are skipped.
            if (ClassOriginClassifier.classify(frame.className(), ownership) == ClassOrigin.MOD) {
                Set<String> owners = ownership.ownersOfClass(frame.className());
                // Each owner gets its own hit with the same frame index, all flagged as ambiguous.
                boolean ambiguous = owners.size() > 1;
                for (String owner : owners) {
                    hits.add(new ModHit(owner, frame, i, ambiguous));
                }
            }
        }
        return hits;
    }
}
