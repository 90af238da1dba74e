package com.sellenex.crashdoctor.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Streaming, line-based parser for Java/Minecraft crash reports. Builds a graph of {@link ParsedException}
 * (header, message continuation, `at` frames, `...N more`, `Caused by`, `Suppressed`). Tolerant of
 * Minecraft log prefixes (`[19:23:44] [Render thread/ERROR]: `) and formatting (§) codes. No regex over the
 * whole file; patterns are applied line by line.
 */
public final class ExceptionChainParser {

    /**
     * "[19:23:44] [Render thread/ERROR]: " and variants
     */
    private static final Pattern LOG_PREFIX =
            Pattern.compile("^\\[[^]]+]\\s*(?:\\[[^]]+]:?|\\([^)]+\\))?\\s?");
    /**
     * Groups: 1 is the module prefix before the last '/', 2 the class, 3 the method, 4 the text in
     * parentheses, 5 the bracketed hint. A trailing {...} block is ignored. For example, "at
     * java.base/java.lang.Thread.run(Thread.java:840) ~[?:?]" gives "java.base",
     * "java.lang.Thread", "run", "Thread.java:840", "?:?". Forge's two-segment prefix, as in
     * "at TRANSFORMER/create@0.5.1/com.simibubi.create.Create.tick(Create.java:77)", gives
     * "TRANSFORMER/create@0.5.1".
     */
    private static final Pattern FRAME =
            Pattern.compile("^\\s*at\\s+(?:([\\w.$@/-]+)/)?([\\w$.<>\\[\\]-]+)\\.([\\w$<>-]+)\\((.*?)\\)\\s*(?:~?\\[([^]]*)])?\\s*(?:\\{[^}]*})?\\s*$");
    /**
     * Group 1 is a class name with at least one dot; group 2 is the text after the colon. For
     * example, "java.lang.IllegalStateException: boom" gives the class and "boom".
     */
    private static final Pattern HEADER =
            Pattern.compile("^(?:Exception in thread \"[^\"]*\"\\s+)?([a-zA-Z_$][\\w$]*(?:\\.[\\w$]+)+)(?::\\s?(.*))?$");
    private static final Pattern CAUSED_BY = Pattern.compile("^\\s*Caused by:\\s+(.*)$");
    private static final Pattern SUPPRESSED = Pattern.compile("^\\s*Suppressed:\\s+(.*)$");
    private static final Pattern ELLIPSIS = Pattern.compile("^\\s*\\.\\.\\.\\s+\\d+\\s+more\\s*$");

    /**
     * Cap on continuation lines appended to a throwable's message
     */
    private static final int MAX_MESSAGE_LINES = 20;

    private ExceptionChainParser() {}

    public static List<ExceptionChain> parse(String text) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        return parse(text.lines().toList());
    }

    /**
     * The check order matters. Frames are tested first, so an "at" line never becomes message
     * text. Each top-level header starts a new chain.
     */
    public static List<ExceptionChain> parse(List<String> lines) {
        List<ExceptionChain> chains = new ArrayList<>();
        ParsedException chainRoot = null;
        ParsedException current = null;
        // The throwable of the last unindented header, "Caused by" or "Suppressed" line.
        ParsedException outer = null;
        int messageLines = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = stripLogPrefix(lines.get(i));
            if (line.isBlank()) {
                continue;
            }

            Matcher frame = FRAME.matcher(line);
            if (frame.matches()) {
                // Frames seen before any header have nothing to attach to and are dropped.
                if (current != null) {
                    current.addFrame(toFrame(frame, line));
                }
                continue;
            }
            if (current != null && ELLIPSIS.matcher(line).matches()) {
                current.markFramesTruncated();
                continue;
            }

            Matcher causedBy = CAUSED_BY.matcher(line);
            boolean unindented = !Character.isWhitespace(line.charAt(0));
            // A "Caused by" with no active throwable falls through and is dropped, because it
            // never matches HEADER. An unindented one belongs to the outer chain, not to a
            // suppressed throwable printed above it.
            if (causedBy.matches() && current != null) {
                ParsedException cause = parseHeader(causedBy.group(1), i + 1);
                if (cause != null) {
                    (unindented ? outer : current).setCause(cause);
                    current = cause;
                    outer = unindented ? cause : outer;
                    messageLines = 0;
                }
                continue;
            }

            Matcher suppressed = SUPPRESSED.matcher(line);
            if (suppressed.matches() && current != null) {
                ParsedException sup = parseHeader(suppressed.group(1), i + 1);
                if (sup != null) {
                    current.addSuppressed(sup);
                    // The parser stays on the suppressed throwable. Later frames and indented
                    // "Caused by" lines attach to it, not to its parent.
                    current = sup;
                    outer = unindented ? sup : outer;
                    messageLines = 0;
                }
                continue;
            }

            // A new top-level header closes the previous chain.
            if (isHeader(line, nextNonBlank(lines, i + 1))) {
                if (chainRoot != null) {
                    chains.add(new ExceptionChain(chainRoot));
                }
                chainRoot = parseHeader(line, i + 1);
                current = chainRoot;
                outer = chainRoot;
                messageLines = 0;
                continue;
            }

            // Anything else before the first frame is the active throwable's (possibly multiline) message.
            if (current != null && current.frames().isEmpty() && messageLines < MAX_MESSAGE_LINES) {
                current.appendMessageLine(line.strip());
                messageLines++;
            }
        }
        if (chainRoot != null) {
            chains.add(new ExceptionChain(chainRoot));
        }
        return chains;
    }

    private static String stripLogPrefix(String line) {
        // Removes each section sign together with the character after it before prefix matching.
        String cleaned = line.indexOf('\u00A7') >= 0 ? line.replaceAll("\u00A7.", "") : line;
        Matcher m = LOG_PREFIX.matcher(cleaned);
        // The pattern is anchored with ^, so only a leading prefix is removed. For example,
        // "[19:23:44] [Render thread/ERROR]: java.lang.X" becomes "java.lang.X".
        return m.find() ? cleaned.substring(m.end()) : cleaned;
    }

    private static String nextNonBlank(List<String> lines, int from) {
        // Looks ahead at most 5 lines. Returning "" makes a name without the Exception, Error or
        // Throwable suffix not a header.
        for (int i = from; i < lines.size() && i < from + 5; i++) {
            String candidate = stripLogPrefix(lines.get(i));
            if (!candidate.isBlank()) {
                return candidate;
            }
        }
        return "";
    }

    /**
     * A header is a dotted class name whose simple name starts upper-case. Names ending in Exception,
     * Error or Throwable always qualify; any other name only when followed by an `at` frame or `Caused by`.
     */
    private static boolean isHeader(String line, String nextLine) {
        Matcher m = HEADER.matcher(line);
        if (!m.matches()) {
            return false;
        }
        String className = m.group(1);
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        if (simpleName.isEmpty() || !Character.isUpperCase(simpleName.charAt(0))) {
            return false;
        }
        if (!simpleName.endsWith("Exception") && !simpleName.endsWith("Error")
                && !simpleName.endsWith("Throwable")) {
            return FRAME.matcher(nextLine).matches() || CAUSED_BY.matcher(nextLine).matches();
        }
        return true;
    }

    private static ParsedException parseHeader(String headerText, int lineNumber) {
        Matcher m = HEADER.matcher(headerText);
        if (!m.matches()) {
            return null;
        }
        // headerLine is 1-based because callers pass i + 1.
        return new ParsedException(m.group(1), m.group(2) == null ? "" : m.group(2), lineNumber);
    }

    private static StackFrame toFrame(Matcher frame, String raw) {
        String classAndMethod = frame.group(2);
        String methodName = frame.group(3);
        String location = frame.group(4);
        String jarHint = frame.group(5);
        String fileName = null;
        int lineNumber = -1;
        if (location != null && !location.isEmpty()) {
            // The last colon splits "Foo.java:42" into Foo.java and 42. A non-numeric tail keeps
            // the whole text as the file name, with line -1.
            int colon = location.lastIndexOf(':');
            if (colon > 0) {
                fileName = location.substring(0, colon);
                try {
                    lineNumber = Integer.parseInt(location.substring(colon + 1));
                } catch (NumberFormatException ignore) {
                    fileName = location;
                }
            } else if (!location.equals("Unknown Source") && !location.equals("Native Method")) {
                fileName = location;
            }
        }
        // Empty and "?:?" hints carry no location and become null.
        if (jarHint != null && (jarHint.isEmpty() || jarHint.equals("?:?"))) {
            jarHint = null;
        }
        return new StackFrame(classAndMethod, methodName, fileName, lineNumber, jarHint, raw.strip());
    }
}
