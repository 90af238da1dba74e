/*
 * Disables mods by moving their jars from mods/ into a sibling mods-disabled/ folder, and can
 * reverse the most recent disable; each successful move is appended to a QuarantineJournal.
 * Callers first call plan, which refuses protected ids, missing jars and jars outside mods/.
 * Otherwise plan lists installed mods whose descriptors name this mod as a dependency and flags
 * content mods. disable then acts on that Plan. undoLastDisable asks lastUndoableDisable for the
 * newest disable not cancelled by a later restore and moves its jar back. The dependency and
 * content checks open jars as zip files and inspect fabric.mod.json, META-INF/mods.toml or data/
 * entries.
 */
package com.sellenex.crashdoctor.quarantine;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.rules.MiniJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Disables a mod by moving its jar out of the mods folder into a sibling
 * {@code mods-disabled/} directory. Nothing is ever deleted; {@link QuarantineJournal}
 * records every move so it can be undone.
 *
 * <p>Changes take effect after the game is restarted.</p>
 */
public final class ModQuarantine {

    /**
     * Resolved against the game directory, so this folder sits beside mods/ rather than inside it.
     */
    public static final String DISABLED_DIR = "mods-disabled";

    /** Mods that can never be disabled from here. */
    private static final Set<String> PROTECTED_IDS =
            Set.of("crash_doctor", "minecraft", "fabricloader", "fabric-loader", "forge", "fml", "java");

    /**
     * Result of plan. An allowed plan has a null blockedReason. A blocked plan carries a reason,
     * an empty dependents list and contentMod false. dependents holds display names of mods whose
     * descriptors list this mod's id.
     */
    public record Plan(ModInfo mod,
                       boolean allowed,
                       String blockedReason,
                       List<String> dependents,
                       boolean contentMod) {
        /**
         * True when disabling could break a dependent mod or remove shipped data content.
         */
        public boolean hasWarnings() {
            return !dependents.isEmpty() || contentMod;
        }
    }

    /**
     * Outcome of a move or undo; destination is null whenever success is false.
     */
    public record MoveResult(boolean success, String message, Path destination) {}

    private final Path gameDirectory;
    /**
     * Shared by disable, undo and lastUndoableDisable, and backed by a file under the same game
     * directory.
     */
    private final QuarantineJournal journal;

    public ModQuarantine(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.journal = new QuarantineJournal(gameDirectory);
    }

    public QuarantineJournal journal() {
        return journal;
    }

    /** Pre-flight for disabling a mod. Never moves anything. */
    public Plan plan(ModInfo mod, List<ModInfo> allMods) {
        // Protected ids are checked first, so they get this reason even when their jar is also
        // missing.
        if (PROTECTED_IDS.contains(mod.id())) {
            return new Plan(mod, false,
                    "'" + mod.id() + "' is essential and cannot be disabled from here.",
                    List.of(), false);
        }
        Path jar = mod.jarPath();
        if (jar == null || !Files.isRegularFile(jar)) {
            return new Plan(mod, false,
                    "The jar file for '" + mod.id() + "' could not be located "
                            + "(built-in or development mods cannot be moved).",
                    List.of(), false);
        }
        // Both paths are normalized so ".." segments cannot let an outside jar pass.
        // Path.startsWith compares whole name elements, so a jar in a folder named mods2 does not
        // match mods.
        Path modsDir = gameDirectory.resolve("mods").normalize();
        if (!jar.normalize().startsWith(modsDir)) {
            return new Plan(mod, false,
                    "'" + jar.getFileName() + "' is outside the mods folder.",
                    List.of(), false);
        }
        List<String> dependents = new ArrayList<>();
        // Opens every other mod's jar to read its descriptor, so the cost grows with the number of
        // installed mods. The target mod itself is skipped by id.
        for (ModInfo other : allMods) {
            if (other.id().equals(mod.id())) continue;
            if (dependencyIdsOf(other).contains(mod.id())) {
                dependents.add(other.displayName());
            }
        }
        return new Plan(mod, true, null, List.copyOf(dependents), isContentMod(mod));
    }

    /** Moves the mod's jar into {@code mods-disabled/} and journals it. */
    public MoveResult disable(Plan plan) {
        // A blocked plan is returned as a failure carrying its reason, without touching the
        // filesystem.
        if (!plan.allowed()) {
            return new MoveResult(false, plan.blockedReason(), null);
        }
        Path source = plan.mod().jarPath();
        Path disabledDir = gameDirectory.resolve(DISABLED_DIR);
        try {
            Files.createDirectories(disabledDir);
            // If mods-disabled already holds a file of this name, collisionFree picks a numbered
            // name so the earlier disabled jar is kept.
            Path destination = collisionFree(disabledDir.resolve(source.getFileName()));
            Files.move(source, destination);
            // Written only after the move succeeds. The entry records the original path as source
            // and the actual new path as destination, the pair that undo reverses.
            journal.append(new QuarantineJournal.Action(System.currentTimeMillis(),
                    QuarantineJournal.ActionType.DISABLE_MOD, plan.mod().id(),
                    source.toString(), destination.toString()));
            return new MoveResult(true,
                    "Moved to " + DISABLED_DIR + "/. Restart the game for this to take effect.",
                    destination);
        } catch (IOException e) {
            return new MoveResult(false, "Could not move the file: " + e.getMessage(), null);
        }
    }

    /** Moves the jar of the most recent disable that has not been undone back to where it came from. */
    public MoveResult undoLastDisable() {
        // Moves the jar from the recorded destination back to the recorded source, and journals
        // the reverse move as a RESTORE_MOD.
        Optional<QuarantineJournal.Action> last = lastUndoableDisable();
        if (last.isEmpty()) {
            return new MoveResult(false, "Nothing to undo.", null);
        }
        QuarantineJournal.Action action = last.get();
        Path from = Path.of(action.destination());
        Path to = Path.of(action.source());
        // If the jar was removed from mods-disabled by other means, the undo is refused and
        // nothing is journaled, so the same disable remains the last undoable one.
        if (!Files.isRegularFile(from)) {
            return new MoveResult(false,
                    "'" + from.getFileName() + "' is no longer in " + DISABLED_DIR + "/.", null);
        }
        try {
            Files.createDirectories(to.getParent());
            // The original location may now hold another file of that name, so the restored jar
            // can land under a numbered name. The restore entry's source is the disabled path,
            // which lastUndoableDisable matches against.
            Path destination = collisionFree(to);
            Files.move(from, destination);
            journal.append(new QuarantineJournal.Action(System.currentTimeMillis(),
                    QuarantineJournal.ActionType.RESTORE_MOD, action.modId(),
                    from.toString(), destination.toString()));
            return new MoveResult(true,
                    "Restored '" + action.modId() + "'. Restart the game for this to take effect.",
                    destination);
        } catch (IOException e) {
            return new MoveResult(false, "Could not restore the file: " + e.getMessage(), null);
        }
    }

    /** @return the most recent disable that has not already been undone */
    public Optional<QuarantineJournal.Action> lastUndoableDisable() {
        // Walks the journal from newest to oldest, collecting the source of each restore. A
        // disable whose destination matches a collected source is cancelled, and each restore
        // cancels only one disable. The first disable left uncancelled is returned. Example: D1
        // (to a.jar), D2 (to b.jar), R (from b.jar) — R collects b.jar, D2 is cancelled, and D1 is
        // returned.
        List<QuarantineJournal.Action> actions = journal.read();
        List<String> restoredSources = new ArrayList<>();
        for (int i = actions.size() - 1; i >= 0; i--) {
            QuarantineJournal.Action action = actions.get(i);
            if (action.type() == QuarantineJournal.ActionType.RESTORE_MOD) {
                restoredSources.add(action.source());
            } else if (!restoredSources.remove(action.destination())) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns desired when nothing exists there. Otherwise it tries numbered names before the .jar
     * extension, e.g. foo.jar, then foo-1.jar, foo-2.jar, up to foo-999.jar. If all of those
     * exist, it uses a millisecond timestamp as the suffix. Names not ending in .jar get the
     * suffix appended at the end.
     */
    private static Path collisionFree(Path desired) {
        if (!Files.exists(desired)) return desired;
        String name = desired.getFileName().toString();
        String base = name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
        String extension = name.endsWith(".jar") ? ".jar" : "";
        for (int i = 1; i < 1000; i++) {
            Path candidate = desired.resolveSibling(base + "-" + i + extension);
            if (!Files.exists(candidate)) return candidate;
        }
        return desired.resolveSibling(base + "-" + System.currentTimeMillis() + extension);
    }

    // ── Dependency and content detection (reads jars) ──

    public static Set<String> dependencyIdsOf(ModInfo mod) {
        // Returns the dependency ids declared in the jar. fabric.mod.json is preferred over
        // META-INF/mods.toml. A missing jar, an unreadable zip or a jar with neither descriptor
        // gives an empty set.
        Path jar = mod.jarPath();
        if (jar == null || !Files.isRegularFile(jar)) return Set.of();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry fabric = zip.getEntry("fabric.mod.json");
            if (fabric != null) {
                return fabricDepends(readEntry(zip, fabric));
            }
            ZipEntry forge = zip.getEntry("META-INF/mods.toml");
            if (forge != null) {
                return forgeDepends(readEntry(zip, forge));
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable jar: report no dependencies rather than guess.
        }
        return Set.of();
    }

    /**
     * Every key of the top-level "depends" object counts as a dependency id, whatever its version
     * value. A root that is not an object, or a missing "depends", gives an empty set.
     */
    private static Set<String> fabricDepends(String json) {
        try {
            if (MiniJson.parse(json) instanceof Map<?, ?> root
                    && root.get("depends") instanceof Map<?, ?> depends) {
                Set<String> ids = new HashSet<>();
                for (Object key : depends.keySet()) {
                    ids.add(String.valueOf(key));
                }
                return ids;
            }
        } catch (RuntimeException ignored) {
            // Malformed descriptor — treat as no declared dependencies.
        }
        return Set.of();
    }

    /**
     * Matches modId = "..." assignments; ids may contain word characters, dots and hyphens.
     */
    private static final Pattern FORGE_MOD_ID =
            Pattern.compile("modId\\s*=\\s*\"([\\w.-]+)\"");

    private static Set<String> forgeDepends(String toml) {
        // The first modId is the mod itself; every later one is taken as a dependency.
        Set<String> ids = new LinkedHashSet<>();
        // Example: modId="foo" followed by dependency entries modId="forge" and modId="bar" yields
        // [forge, bar] in file order. A repeated id is kept once.
        Matcher m = FORGE_MOD_ID.matcher(toml);
        String self = null;
        while (m.find()) {
            if (self == null) {
                self = m.group(1);
            } else {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    /** @return true if the jar contains data files outside the minecraft namespace */
    static boolean isContentMod(ModInfo mod) {
        // A single entry under data/ in any namespace other than minecraft marks the mod as
        // content. Missing or unreadable jars count as not content.
        Path jar = mod.jarPath();
        if (jar == null || !Files.isRegularFile(jar)) return false;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.stream().anyMatch(e -> e.getName().startsWith("data/")
                    && !e.getName().startsWith("data/minecraft/"));
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        // An entry whose declared size exceeds 1 MiB is returned as empty text, so nothing is
        // parsed from it. An unknown size is reported as -1 and passes this check.
        if (entry.getSize() > 1024 * 1024) return "";
        try (InputStream in = zip.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
