/*
 * Loads user rules from the rules folder and keeps the last good set for each game directory.
 * reload lists the .json files in sorted order, parses each with MiniJson, and converts each entry
 * with rule, which relies on text, strings and constant to throw IllegalArgumentException on a bad
 * field. Such a failure becomes one problem line and the loop moves on. The surviving rules are
 * stored in LOADED under the normalized absolute game directory, and rulesFor reads that map,
 * calling reload the first time a directory is seen.
 */
package com.sellenex.crashdoctor.rules;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.Severity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

/**
 * User rules from config/crash_doctor/rules/*.json in the game directory: each file holds one rule
 * object or an array of them. A broken file or rule becomes one problem line and is skipped.
 */
public final class RuleSet {

    /**
     * pattern is already compiled, and score is the candidate score the analyzer passes on.
     */
    public record Rule(String id, Pattern pattern, String title, String explanation, List<String> fixes,
                       List<String> mods, DiagnosisCategory category, Severity severity,
                       Confidence confidence, int score) {}

    public record LoadResult(List<Rule> rules, List<String> problems) {}

    /** The rules last loaded, by normalized game directory. */
    private static final Map<Path, List<Rule>> LOADED = new ConcurrentHashMap<>();

    private RuleSet() {}

    /** Reads the rules folder again; the good rules replace those the analyzer uses. */
    public static LoadResult reload(Path gameDir) {
        List<Rule> rules = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        Path dir = gameDir.resolve("config").resolve("crash_doctor").resolve("rules");
        List<Path> files = List.of();
        // A missing rules folder gives no rules and no problems.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // The suffix test ignores case, so RULE.JSON counts; sorting by path fixes the
                // file order, and with it the rule order.
                files = list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted().toList();
            } catch (IOException e) {
                problems.add(dir + ": could not be listed (" + e.getMessage() + ")");
            }
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            Object json;
            try {
                // RuntimeException here includes MiniJson's IllegalArgumentException, which is
                // reported as bad JSON together with its position message.
                json = MiniJson.parse(Files.readString(file));
            } catch (IOException e) {
                problems.add(name + ": could not be read (" + e + ")");
                continue;
            } catch (RuntimeException e) {
                problems.add(name + ": bad JSON (" + e.getMessage() + ")");
                continue;
            }
            // A top-level array contributes each of its elements; any other value, null included,
            // is treated as a single entry, which rule rejects unless it is an object.
            List<?> entries = json instanceof List<?> list ? list : Collections.singletonList(json);
            for (int i = 0; i < entries.size(); i++) {
                try {
                    rules.add(rule(entries.get(i)));
                } catch (IllegalArgumentException e) {
                    // A problem names the rule by its string id if it has one, otherwise by its
                    // 1-based position; for example, {"id": "x", "title": "X"} in bad.json gives
                    // "bad.json: rule 'x': missing 'pattern'".
                    String id = entries.get(i) instanceof Map<?, ?> map && map.get("id") instanceof String s
                            ? "'" + s + "'" : "#" + (i + 1);
                    problems.add(name + ": rule " + id + ": " + e.getMessage());
                }
            }
        }
        LoadResult result = new LoadResult(List.copyOf(rules), List.copyOf(problems));
        // The stored list is replaced even when every file failed, so such a reload leaves the
        // analyzer with no rules.
        LOADED.put(key(gameDir), result.rules());
        return result;
    }

    /** The rules last loaded for this game directory, loading them on first use. */
    public static List<Rule> rulesFor(Path gameDir) {
        List<Rule> rules = LOADED.get(key(gameDir));
        // On a miss this loads from disk and keeps only the rules; the problem lines are dropped.
        return rules != null ? rules : reload(gameDir).rules();
    }

    private static Path key(Path gameDir) {
        // Relative and absolute spellings of the same folder, or one containing "." or "..", share
        // a single entry.
        return gameDir.toAbsolutePath().normalize();
    }

    private static Rule rule(Object entry) {
        if (!(entry instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        // A null fallback makes id, pattern and title required strings; id is checked first, so a
        // rule missing both id and pattern reports "missing 'id'".
        String id = text(map, "id", null);
        String regex = text(map, "pattern", null);
        String title = text(map, "title", null);
        Pattern pattern;
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("bad pattern (" + e.getDescription() + ")");
        }
        Object score = map.get("score");
        // Any JSON number is accepted; intValue truncates a Double, so 87.9 becomes 87, and a
        // missing score gives 90.
        if (score != null && !(score instanceof Number)) {
            throw new IllegalArgumentException("'score' is not a number");
        }
        return new Rule(id, pattern, title, text(map, "explanation", ""), strings(map, "fixes"), strings(map, "mods"),
                constant(map, "category", DiagnosisCategory.UNKNOWN),
                constant(map, "severity", Severity.ERROR),
                constant(map, "confidence", Confidence.HIGH),
                score != null ? ((Number) score).intValue() : 90);
    }

    private static String text(Map<?, ?> map, String field, String fallback) {
        Object value = map.get(field);
        if (value instanceof String s) {
            return s;
        }
        if (value == null && fallback != null) {
            return fallback;
        }
        // A missing field with no fallback gives "missing 'x'"; a present field of another type
        // gives "'x' is not a string", even when a fallback exists.
        throw new IllegalArgumentException(value == null ? "missing '" + field + "'" : "'" + field + "' is not a string");
    }

    private static List<String> strings(Map<?, ?> map, String field) {
        Object value = map.get(field);
        if (value == null) {
            return List.of();
        }
        // An empty list passes allMatch and gives no strings.
        if (value instanceof List<?> list && list.stream().allMatch(String.class::isInstance)) {
            return list.stream().map(String.class::cast).toList();
        }
        throw new IllegalArgumentException("'" + field + "' is not a list of strings");
    }

    private static <E extends Enum<E>> E constant(Map<?, ?> map, String field, E fallback) {
        // The name is upper-cased in the root locale, so "category": "unknown" maps to
        // DiagnosisCategory.UNKNOWN; a non-string value fails through text.
        String name = text(map, field, fallback.name());
        try {
            return Enum.valueOf(fallback.getDeclaringClass(), name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The message quotes the name as the user wrote it, before upper-casing.
            throw new IllegalArgumentException("unknown " + field + " '" + name + "'");
        }
    }
}
