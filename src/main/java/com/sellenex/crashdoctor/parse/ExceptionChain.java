package com.sellenex.crashdoctor.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A connected tree of throwables: the outermost exception, its causes, and any suppressed
 * exceptions. Many crashes have a single-node chain, so all navigation methods degrade gracefully
 * to the outermost exception.
 */
public final class ExceptionChain {

    private final ParsedException outermost;

    public ExceptionChain(ParsedException outermost) {
        this.outermost = outermost;
    }

    public ParsedException outermost() {
        return outermost;
    }

    /**
     * The causal sequence outermost → cause → cause, guarded against circular `Caused by` input.
     */
    public List<ParsedException> causalSequence() {
        List<ParsedException> sequence = new ArrayList<>();
        // contains() compares by identity here, since ParsedException does not override equals.
        // This stops a cycle after one lap. The length is capped at 64.
        for (ParsedException current = outermost; current != null && !sequence.contains(current);
             current = current.cause()) {
            sequence.add(current);
            if (sequence.size() >= 64) {
                break;
            }
        }
        return sequence;
    }

    /**
     * Every node of the causal and suppressed tree, for evidence search.
     */
    public List<ParsedException> allNodes() {
        List<ParsedException> nodes = new ArrayList<>();
        collect(outermost, nodes);
        return nodes;
    }

    private static void collect(ParsedException node, List<ParsedException> out) {
        // Depth-first with the cause before suppressed ones. A node reachable twice is listed
        // once, and the total is capped at 128.
        if (node == null || out.contains(node) || out.size() >= 128) {
            return;
        }
        out.add(node);
        collect(node.cause(), out);
        for (ParsedException sup : node.suppressed()) {
            collect(sup, out);
        }
    }

    /**
     * The root cause: the last node of the causal sequence. The outermost exception itself when
     * there is no `Caused by`.
     */
    public ParsedException deepestCause() {
        List<ParsedException> sequence = causalSequence();
        // Requires a non-null outermost; otherwise the sequence is empty and get(-1) throws.
        return sequence.get(sequence.size() - 1);
    }

    /**
     * Deepest node whose class is NOT a known wrapper — the root the user should see.
     */
    public ParsedException meaningfulCause(Set<String> wrapperClasses) {
        List<ParsedException> sequence = causalSequence();
        // Scans from the deepest cause outward, so the innermost non-wrapper wins.
        for (int i = sequence.size() - 1; i >= 0; i--) {
            if (!wrapperClasses.contains(sequence.get(i).exceptionClass())) {
                return sequence.get(i);
            }
        }
        return deepestCause(); // every node is a wrapper (e.g. Throwable → Exception → RuntimeException)
    }

    /**
     * Total stack frames across the whole causal sequence (evidence richness).
     */
    public int totalFrames() {
        // Frames of suppressed throwables are not counted.
        return causalSequence().stream().mapToInt(e -> e.frames().size()).sum();
    }
}
