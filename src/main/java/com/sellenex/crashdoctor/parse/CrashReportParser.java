package com.sellenex.crashdoctor.parse;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts the structured pieces of a Minecraft crash report (`Description:`, `Time:`, the exception
 * block, and the system-details section) so downstream evidence collectors read clean keys instead of
 * re-parsing raw lines. Lenient: a plain stack trace without report headers passes through as the
 * {@code exceptionText} verbatim.
 */
public final class CrashReportParser {

    private static final String WALKTHROUGH_MARKER = "A detailed walkthrough of the error";
    private static final String SYSTEM_DETAILS_MARKER = "-- System Details --";

    private CrashReportParser() {}

    /**
     * Null or empty input gives null description and time, "" exception text and no details.
     */
    public static CrashReportInfo parse(String text) {
        if (text == null || text.isEmpty()) {
            return new CrashReportInfo(null, null, "", Map.of());
        }
        List<String> lines = text.lines().toList();
        String description = null;
        String time = null;
        int exceptionStart = -1;
        int exceptionEnd = lines.size();
        int systemDetailsStart = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Only the first Description and Time lines count. Later ones are treated as ordinary
            // lines.
            if (description == null && line.startsWith("Description:")) {
                description = line.substring("Description:".length()).strip();
                // The block runs from the line after Description up to the walkthrough marker, the
                // System Details marker or the end of input.
                exceptionStart = i + 1; // the exception block follows the headers
                continue;
            }
            if (time == null && line.startsWith("Time:")) {
                time = line.substring("Time:".length()).strip();
                continue;
            }
            // Only the first walkthrough marker ends the block.
            if (line.startsWith(WALKTHROUGH_MARKER) && exceptionEnd == lines.size()) {
                exceptionEnd = i;
                continue;
            }
            // A later System Details marker replaces the start, so the last one is parsed.
            if (line.startsWith(SYSTEM_DETAILS_MARKER)) {
                systemDetailsStart = i + 1;
                if (exceptionEnd == lines.size()) {
                    exceptionEnd = i; // no walkthrough marker before the system details
                }
            }
        }
        // Falls back to the whole text when there is no Description line, or when the block is
        // empty. For example, Description directly followed by the walkthrough marker.
        String exceptionText = (exceptionStart >= 0 && exceptionStart < exceptionEnd)
                ? String.join("\n", lines.subList(exceptionStart, exceptionEnd))
                : text; // not a recognizable crash report → hand the whole input to the exception parser
        return new CrashReportInfo(description, time, exceptionText, parseSystemDetails(lines, systemDetailsStart));
    }

    /**
     * First value wins for a repeated key.
     */
    private static Map<String, String> parseSystemDetails(List<String> lines, int start) {
        Map<String, String> details = new LinkedHashMap<>();
        if (start < 0) {
            return details;
        }
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            // Any "-- " line ends the section, even a heading that is not the next one.
            if (line.startsWith("-- ")) {
                break; // the next section
            }
            // Lines indented with two or more tabs are nested sub-values and are not keys.
            if (!line.startsWith("\t") || line.startsWith("\t\t")) {
                continue; // only top-level "\tKey: value" lines
            }
            int colon = line.indexOf(':');
            // Also covers a line with no colon (-1).
            if (colon <= 1) {
                continue; // empty key
            }
            String key = line.substring(1, colon).strip();
            String value = line.substring(colon + 1).strip();
            // Keys that strip to blank are dropped. A blank value is kept as "", since a heading
            // key such as "Fabric Mods:" carries its list on the nested lines below it.
            if (!key.isEmpty()) {
                details.putIfAbsent(key, value);
            }
        }
        return details;
    }
}
