/*
 * Exercises ModQuarantine on a temporary game directory. plan() weighs one mod against the full
 * mod list and reports whether it may be disabled, which mods depend on it, and whether it carries
 * data content. disable() acts on that plan by moving the jar into mods-disabled.
 * undoLastDisable() then moves the jars back one per call, most recent first, and reports failure
 * once nothing is left to undo.
 */
package com.sellenex.crashdoctor.quarantine;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.model.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModQuarantineTest {

    @TempDir
    Path game;

    @Test
    void planWarnsOfDependentsAndContentThenDisableAndUndoMoveTheJars() throws Exception {
        ModInfo lib = TestFiles.mod(game, "lib");
        ModInfo content = TestFiles.mod(game, "content", "data/content/recipes/gear.json", "{}");
        // Dependents are found in both metadata formats: user declares lib under depends in
        // fabric.mod.json, and fuser declares it as a mandatory dependency in META-INF/mods.toml.
        ModInfo user = TestFiles.mod(game, "user", "fabric.mod.json",
                "{\"id\": \"user\", \"depends\": {\"lib\": \"*\", \"minecraft\": \"1.20.1\"}}");
        ModInfo forgeUser = TestFiles.mod(game, "fuser", "META-INF/mods.toml",
                "[[mods]]\nmodId=\"fuser\"\n[[dependencies.fuser]]\nmodId=\"lib\"\nmandatory=true\n");
        List<ModInfo> all = List.of(new ModInfo("minecraft", "Minecraft", "1.20.1", null), lib, content, user, forgeUser);
        ModQuarantine quarantine = new ModQuarantine(game);

        ModQuarantine.Plan libPlan = quarantine.plan(lib, all);
        assertTrue(libPlan.allowed());
        // Dependents are reported by display name, in the order of the list passed to plan, so
        // User comes before Fuser.
        assertEquals(List.of("User", "Fuser"), libPlan.dependents());
        assertFalse(libPlan.contentMod());
        ModQuarantine.Plan contentPlan = quarantine.plan(content, all);
        // The jar with an entry under data/ is flagged as content and has no dependents here.
        assertTrue(contentPlan.contentMod() && contentPlan.dependents().isEmpty());

        // The jar moves to mods-disabled/lib.jar under the game directory, and the original path
        // no longer exists.
        ModQuarantine.MoveResult moved = quarantine.disable(libPlan);
        assertTrue(moved.success());
        assertEquals(game.resolve("mods-disabled/lib.jar"), moved.destination());
        assertFalse(Files.exists(lib.jarPath()));
        assertTrue(quarantine.disable(contentPlan).success());

        // Undo is last-in first-out: the content jar, disabled second, comes back first, then lib.
        // The destination of an undo is the jar's original path.
        assertEquals(content.jarPath(), quarantine.undoLastDisable().destination());
        assertEquals(lib.jarPath(), quarantine.undoLastDisable().destination());
        assertTrue(Files.isRegularFile(lib.jarPath()) && Files.isRegularFile(content.jarPath()));
        // A third undo finds the history empty and returns a failed result with the message
        // Nothing to undo., without throwing.
        ModQuarantine.MoveResult nothing = quarantine.undoLastDisable();
        assertEquals(List.of(false, "Nothing to undo."), List.of(nothing.success(), nothing.message()));
    }

    @Test
    void essentialUnlocatableAndOutsideModsAreBlocked() throws Exception {
        ModInfo lib = TestFiles.mod(game, "lib");
        Path outside = Files.copy(lib.jarPath(), game.resolve("other.jar"));
        ModQuarantine quarantine = new ModQuarantine(game);
        // Three cases plan must block: minecraft by its id even with a real jar path, a mod with
        // no jar path, and a jar outside the mods folder (other.jar in the game root).
        for (ModInfo mod : List.of(new ModInfo("minecraft", "Minecraft", "1.20.1", lib.jarPath()),
                new ModInfo("dev", "Dev", "1.0", null), new ModInfo("other", "Other", "1.0", outside))) {
            ModQuarantine.Plan plan = quarantine.plan(mod, List.of(lib, mod));
            assertFalse(plan.allowed(), mod.id());
            ModQuarantine.MoveResult result = quarantine.disable(plan);
            // Disabling a blocked plan returns failure with the plan's blockedReason as its
            // message and moves nothing: both jars stay put and mods-disabled is never created.
            assertEquals(List.of(false, plan.blockedReason()), List.of(result.success(), result.message()));
        }
        assertTrue(Files.isRegularFile(lib.jarPath()) && Files.isRegularFile(outside));
        assertFalse(Files.exists(game.resolve("mods-disabled")));
    }
}
