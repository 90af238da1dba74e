package com.sellenex.crashdoctor.bisect;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.quarantine.ModQuarantine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persisted state of a guided binary-search bisect, so it survives a restart.
 *
 * <p>The session lists <em>candidate</em> mods that may cause the problem. Each round disables half
 * of them (moving the jars to {@code mods-disabled/bisect/}). If the problem still appears, culprits
 * are in the enabled half; otherwise they are in the disabled half. When one candidate remains, it
 * is reported as the likely conflicting mod. Bisect can be cancelled and the jars restored at any time.
 *
 * <p>In every round, dependencies are respected: a mod that an enabled candidate declares as a
 * dependency is not disabled, because disabling it would prevent the game from loading at all and
 * mislead the result. They are read when the session starts and saved with it.
 */
public final class BisectSession {

    public static final String BISECT_DIR_NAME = "bisect";
    /**
     * Once round exceeds this, recordAnswer still narrows the candidates but stops disabling a new
     * half.
     */
    private static final int MAX_ROUNDS = 24;

    /** A candidate jar and the human-friendly mod name we show for it. */
    public record Entry(String jarName, String displayName) {
    }

    private final Path gameDirectory;
    private final List<Entry> candidates = new ArrayList<>();
    private final List<Entry> disabledNow = new ArrayList<>();
    /** Each installed jar mapped to the jar names of the mods it depends on, as at the start. */
    private final Map<String, Set<String>> dependencies = new LinkedHashMap<>();
    private int round;

    private BisectSession(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    // --- lifecycle -----------------------------------------------------------------------------

    /** An existing in-progress session, if any. */
    public static Optional<BisectSession> load(Path gameDirectory) {
        Path file = sessionFile(gameDirectory);
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            BisectSession session = new BisectSession(gameDirectory);
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Matcher round = ROUND.matcher(json);
            // A missing round defaults to 1. Any read or parse failure yields no session rather
            // than an exception.
            session.round = round.find() ? Integer.parseInt(round.group(1)) : 1;
            parseEntries(json, "candidates", session.candidates);
            parseEntries(json, "disabled", session.disabledNow);
            List<Entry> needs = new ArrayList<>();
            parseEntries(json, "needs", needs);
            needs.forEach(need -> session.dependencies.computeIfAbsent(need.jarName(), jar -> new HashSet<>())
                    .add(need.displayName()));
            return Optional.of(session);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Start a new bisect. Candidates are every installed mod jar in the mods folder that is safe to
     * disable in a search: protected infrastructure (loaders, Minecraft, Crash Doctor itself) is
     * excluded, since blaming it would be misleading.
     */
    public static Optional<BisectSession> start(Path gameDirectory, List<ModInfo> mods) {
        BisectSession session = new BisectSession(gameDirectory);
        // Both sides are normalized, so a jar path that resolves outside the mods folder is never
        // a candidate.
        Path modsDir = gameDirectory.resolve("mods").normalize();
        Map<String, Entry> byJar = new LinkedHashMap<>();
        for (ModInfo mod : mods) {
            if (mod.jarPath() == null || !Files.isRegularFile(mod.jarPath())
                    || !mod.jarPath().normalize().startsWith(modsDir) || isProtected(mod.id())) {
                continue;
            }
            // Keyed by jar file name. When a jar holds several mods, the first mod's display name
            // is kept.
            byJar.putIfAbsent(mod.jarPath().getFileName().toString(),
                    new Entry(mod.jarPath().getFileName().toString(), mod.displayName()));
        }
        session.candidates.addAll(byJar.values());
        // With fewer than two candidates there is nothing to halve. No jar is moved and no session
        // file is written.
        if (session.candidates.size() < 2) {
            return Optional.empty();
        }
        session.round = 1;
        // The dependencies are read once, while every jar is installed, and kept for later rounds.
        session.dependencies.putAll(dependencyMap(mods));
        session.disableHalf(session.dependencies);
        session.save();
        return Optional.of(session);
    }

    public int round() {
        return round;
    }

    public List<Entry> candidates() {
        return List.copyOf(candidates);
    }

    public List<Entry> disabledNow() {
        return List.copyOf(disabledNow);
    }

    /** True once at most a single candidate remains. */
    public boolean isFinished() {
        return candidates.size() <= 1;
    }

    /** The remaining suspect(s) once {@link #isFinished()}. */
    public List<Entry> culprits() {
        return isFinished() ? List.copyOf(candidates) : List.of();
    }

    // --- driving the search --------------------------------------------------------------------

    /**
     * Record the outcome of the last round (whether the problem still happened) and advance:
     * narrow the candidates to the half that explains the symptom, then disable half of that.
     */
    public synchronized void recordAnswer(boolean problemStillHappened) {
        // Bring the disabled half back first, then subdivide for the next round.
        List<Entry> enabledHalf = new ArrayList<>(candidates);
        // This relies on Entry's value equality, so it also works with entries reloaded from the
        // session file.
        enabledHalf.removeAll(disabledNow);
        // Restoring must happen before disabledNow is cleared, because it iterates that list to
        // know which jars to move back.
        restoreAllDisabled();
        // disabledNow is copied here because it is cleared on the next line.
        List<Entry> next = problemStillHappened ? enabledHalf : new ArrayList<>(disabledNow);
        disabledNow.clear();
        candidates.clear();
        candidates.addAll(next);
        round++;
        // Here the state is saved without disabling anything, so every candidate jar is back in
        // mods.
        if (isFinished() || round > MAX_ROUNDS) {
            save();
            return;
        }
        disableHalf(dependencies);
        save();
    }

    /** Stop searching and restore every disabled jar. */
    public synchronized void cancelAndRestore() {
        restoreAllDisabled();
        disabledNow.clear();
        candidates.clear();
        delete();
    }

    /** Finish a completed search: restore the jars and remove the session. */
    public synchronized void finish() {
        restoreAllDisabled();
        delete();
    }

    // --- mechanics -----------------------------------------------------------------------------

    private void disableHalf(Map<String, Set<String>> dependenciesByJar) {
        // At least one jar is disabled. Example: with 5 candidates, the first 2 are disabled and 3
        // are kept.
        int half = Math.max(1, candidates.size() / 2);
        List<Entry> toDisable = new ArrayList<>(candidates.subList(0, half));
        List<Entry> kept = new ArrayList<>(candidates.subList(half, candidates.size()));

        // Dependency guard: never disable a mod that an enabled candidate still needs.
        for (Entry keptEntry : kept) {
            Set<String> needs = dependenciesByJar.getOrDefault(keptEntry.jarName(), Set.of());
            // Any jar a kept candidate depends on is removed from the disable list, even if that
            // leaves it empty.
            toDisable.removeIf(candidate -> needs.contains(candidate.jarName()));
        }
        // This fallback disables the first candidate without checking dependencies.
        if (toDisable.isEmpty() && candidates.size() > 1) {
            // Everything depends on something; disable just the first candidate to keep moving.
            toDisable.add(candidates.get(0));
        }

        Path bisectDir = gameDirectory.resolve(ModQuarantine.DISABLED_DIR).resolve(BISECT_DIR_NAME);
        for (Entry entry : toDisable) {
            try {
                Files.createDirectories(bisectDir);
                Path source = gameDirectory.resolve("mods").resolve(entry.jarName());
                // Only jars actually moved are recorded. Files.move fails if the bisect folder
                // already holds that file name, and the jar then stays enabled.
                if (Files.isRegularFile(source)) {
                    Files.move(source, bisectDir.resolve(entry.jarName()));
                    disabledNow.add(entry);
                }
            } catch (IOException ignored) {
                // A locked or vanished jar simply does not participate this round.
            }
        }
    }

    private void restoreAllDisabled() {
        Path bisectDir = gameDirectory.resolve(ModQuarantine.DISABLED_DIR).resolve(BISECT_DIR_NAME);
        for (Entry entry : disabledNow) {
            try {
                Path source = bisectDir.resolve(entry.jarName());
                if (Files.isRegularFile(source)) {
                    // If mods already contains a jar with this name, the move throws and the jar
                    // stays in the bisect folder.
                    Files.move(source, gameDirectory.resolve("mods").resolve(entry.jarName()));
                }
            } catch (IOException ignored) {
                // A jar that cannot be moved back is skipped.
            }
        }
    }

    /** Map each installed jar to the jar names of the mods it depends on. */
    private static Map<String, Set<String>> dependencyMap(List<ModInfo> mods) {
        Map<String, String> idToJar = new LinkedHashMap<>();
        for (ModInfo mod : mods) {
            if (mod.jarPath() != null) {
                // When several mods share an id, the first one's jar is used.
                idToJar.putIfAbsent(mod.id(), mod.jarPath().getFileName().toString());
            }
        }
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (ModInfo mod : mods) {
            if (mod.jarPath() == null) {
                continue;
            }
            Set<String> dependencyJars = new HashSet<>();
            for (String depId : ModQuarantine.dependencyIdsOf(mod)) {
                String jar = idToJar.get(depId);
                if (jar != null) {
                    dependencyJars.add(jar);
                }
            }
            // A jar holding several mods gets the union of their dependency jars.
            result.merge(mod.jarPath().getFileName().toString(), dependencyJars, (a, b) -> {
                a.addAll(b);
                return a;
            });
        }
        return result;
    }

    private static boolean isProtected(String modId) {
        return Set.of("crash_doctor", "minecraft", "forge", "fml", "fabricloader", "fabric-loader",
                "fabric-api", "fabric_api", "connectormod", "java").contains(modId);
    }

    // --- persistence ---------------------------------------------------------------------------

    private void save() {
        StringBuilder sb = new StringBuilder();
        // This hand-written layout is read back only through ROUND and ENTRY_FIELD, so a format
        // change needs matching parse changes.
        sb.append("{\n  \"round\": ").append(round).append(",\n");
        appendEntries(sb, "candidates", candidates);
        sb.append(",\n");
        appendEntries(sb, "disabled", disabledNow);
        sb.append(",\n");
        // Each dependency is saved as an entry whose name is the jar that the entry's jar needs.
        List<Entry> needs = new ArrayList<>();
        dependencies.forEach((jar, dependencyJars) -> dependencyJars.forEach(need -> needs.add(new Entry(jar, need))));
        appendEntries(sb, "needs", needs);
        sb.append("\n}\n");
        try {
            Files.createDirectories(sessionFile(gameDirectory).getParent());
            Files.writeString(sessionFile(gameDirectory), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The search can continue for this run; persistence is a convenience.
        }
    }

    private void delete() {
        try {
            Files.deleteIfExists(sessionFile(gameDirectory));
        } catch (IOException ignored) {
            // Deletion is best effort.
        }
    }

    private static void appendEntries(StringBuilder sb, String key, List<Entry> entries) {
        sb.append("  \"").append(key).append("\": [");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("{\"jar\":\"").append(escape(entries.get(i).jarName()))
                    .append("\",\"name\":\"").append(escape(entries.get(i).displayName())).append("\"}");
        }
        sb.append("]");
    }

    /**
     * Quoted values may contain backslash escapes, so an escaped quote does not end the value.
     */
    private static final Pattern ENTRY_FIELD =
            Pattern.compile("\"(jar|name)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ROUND = Pattern.compile("\"round\"\\s*:\\s*(\\d+)");

    private static void parseEntries(String json, String key, List<Entry> out) {
        int start = json.indexOf("\"" + key + "\"");
        if (start < 0) {
            return;
        }
        int open = json.indexOf('[', start);
        if (open < 0) {
            return;
        }
        // Entries are read from the first '[' after the key up to the next ']' outside a quoted
        // value, so a jar named "[1.20.1] foo.jar" does not end the list.
        Matcher m = ENTRY_FIELD.matcher(json).region(open, json.length());
        String jar = null;
        int last = open;
        // Each "jar" is paired with the "name" that follows it. A name with no preceding jar is
        // ignored.
        while (m.find() && json.indexOf(']', last) > m.start()) {
            last = m.end();
            if (m.group(1).equals("jar")) {
                jar = unescape(m.group(2));
            } else if (jar != null) {
                out.add(new Entry(jar, unescape(m.group(2))));
                jar = null;
            }
        }
    }

    private static Path sessionFile(Path gameDirectory) {
        return gameDirectory.resolve("config").resolve("crash_doctor").resolve("bisect-session.json");
    }

    private static String escape(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes are not doubled.
        // For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String value) {
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
