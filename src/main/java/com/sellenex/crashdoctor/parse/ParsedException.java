/*
 * Holds one throwable node that ExceptionChainParser fills in line by line: the message grows
 * through continuation lines, then frames, cause and suppressed children are attached. The
 * mutators are package-private, so only code in this package changes a node, while readers get
 * unmodifiable views of its lists. ExceptionChain walks the cause and suppressed links.
 */
package com.sellenex.crashdoctor.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One node in an exception graph: a throwable header with its message, stack frames, the cause it wraps, and
 * any suppressed throwables. Built incrementally by {@link ExceptionChainParser}.
 */
public final class ParsedException {

    private final String exceptionClass;
    /**
     * One-based, because the parser passes its zero-based index plus one.
     */
    private final int headerLine;
    private final List<StackFrame> frames = new ArrayList<>();
    private final List<ParsedException> suppressed = new ArrayList<>();
    private String message;
    private ParsedException cause;
    /**
     * Set by a "... N more" line.
     */
    private boolean framesTruncated;

    public ParsedException(String exceptionClass, String message, int headerLine) {
        this.exceptionClass = exceptionClass;
        this.message = message;
        this.headerLine = headerLine;
    }

    public String exceptionClass() {
        return exceptionClass;
    }

    public String message() {
        return message;
    }

    public int headerLine() {
        return headerLine;
    }

    public List<StackFrame> frames() {
        return Collections.unmodifiableList(frames);
    }

    public List<ParsedException> suppressed() {
        return Collections.unmodifiableList(suppressed);
    }

    public ParsedException cause() {
        return cause;
    }

    public boolean framesTruncated() {
        return framesTruncated;
    }

    /**
     * For example, "java.lang.IllegalStateException" gives "IllegalStateException"; a name without
     * a dot is returned whole.
     */
    public String simpleClassName() {
        int lastDot = exceptionClass.lastIndexOf('.');
        return lastDot >= 0 ? exceptionClass.substring(lastDot + 1) : exceptionClass;
    }

    /**
     * An empty or null message is replaced, not prefixed with a newline. So "" plus "boom" gives
     * "boom", and "a" plus "b" gives "a\nb".
     */
    void appendMessageLine(String line) {
        message = message == null || message.isEmpty() ? line : message + "\n" + line;
    }

    void addFrame(StackFrame frame) {
        frames.add(frame);
    }

    void addSuppressed(ParsedException exception) {
        suppressed.add(exception);
    }

    void setCause(ParsedException cause) {
        this.cause = cause;
    }

    void markFramesTruncated() {
        this.framesTruncated = true;
    }
}
