/*
 * Stores quarantine moves in config/crash_doctor/quarantine-journal.json, one flat JSON object per
 * line, written by append and read back in order by read. append builds each line by hand with
 * escaped strings. parse recovers the fields with a regex instead of a JSON parser, so keys may
 * come in any order. ModQuarantine appends after each successful move and replays the list from
 * read to find what can be undone.
 */
package com.sellenex.crashdoctor.quarantine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Append-only journal of quarantine moves, one JSON object per line.
 * Lines that cannot be parsed are skipped on read.
 */
public final class QuarantineJournal {

    public enum ActionType { DISABLE_MOD, RESTORE_MOD }

    public record Action(long epochMs, ActionType type, String modId, String source, String destination) {}

    /**
     * Matches one known key followed by either a quoted string (group 2, with backslash escapes
     * allowed) or an unsigned integer (group 3).
     */
    private static final Pattern FIELD = Pattern.compile(
            "\"(epochMs|type|modId|source|destination)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))");

    private final Path file;

    public QuarantineJournal(Path gameDirectory) {
        this.file = gameDirectory.resolve("config").resolve("crash_doctor").resolve("quarantine-journal.json");
    }

    /** @return every parseable action in append order; malformed lines are skipped */
    public List<Action> read() {
        List<Action> actions = new ArrayList<>();
        // A missing journal reads as an empty list, which ModQuarantine reports as nothing to
        // undo.
        if (!Files.isRegularFile(file)) return actions;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                Action action = parse(line);
                if (action != null) actions.add(action);
            }
            return actions;
        } catch (IOException | RuntimeException ignored) {
            // Unreadable journal: treat as empty.
            return new ArrayList<>();
        }
    }

    /**
     * synchronized keeps appends made through this one instance from interleaving; separate
     * instances on the same file do not share this lock.
     */
    public synchronized void append(Action action) throws IOException {
        Files.createDirectories(file.getParent());
        String line = "{\"epochMs\":" + action.epochMs()
                + ",\"type\":\"" + action.type().name() + "\""
                + ",\"modId\":\"" + escape(action.modId()) + "\""
                + ",\"source\":\"" + escape(action.source()) + "\""
                + ",\"destination\":\"" + escape(action.destination()) + "\"}\n";
        // CREATE with APPEND creates the file or adds to its end. The trailing newline keeps one
        // action per line for read.
        Files.writeString(file, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * A missing or non-numeric epochMs becomes 0 rather than rejecting the line. An unknown type
     * or any missing string field makes the line return null. When a key repeats, its last match
     * wins.
     */
    private static Action parse(String line) {
        long epochMs = 0;
        ActionType type = null;
        String modId = null, source = null, destination = null;
        Matcher m = FIELD.matcher(line);
        while (m.find()) {
            String value = m.group(2) != null ? unescape(m.group(2)) : m.group(3);
            switch (m.group(1)) {
                case "epochMs" -> epochMs = parseLong(value);
                case "type" -> type = parseType(value);
                case "modId" -> modId = value;
                case "source" -> source = value;
                case "destination" -> destination = value;
                default -> {
                }
            }
        }
        if (type == null || modId == null || source == null || destination == null) return null;
        return new Action(epochMs, type, modId, source, destination);
    }

    private static ActionType parseType(String value) {
        try {
            return ActionType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
     * doubled again. Example: C:\mods\a.jar is written as C:\\mods\\a.jar.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Any other escaped character, such as a quote or a backslash, becomes the character itself.
     * quoteReplacement stops $ and \ from being read as replacement syntax.
     */
    private static String unescape(String value) {
        // Each escape is read once, left to right, so an escaped backslash before an n stays a backslash.
        return Pattern.compile("\\\\(.)").matcher(value).replaceAll(m -> m.group(1).equals("n") ? "\n"
                : m.group(1).equals("r") ? "\r" : Matcher.quoteReplacement(m.group(1)));
    }
}
