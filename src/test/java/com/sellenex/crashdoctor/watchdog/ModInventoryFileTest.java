/*
 * Tests the JSON mod inventory file and how the analysis uses it. A written list reads back equal,
 * including names with quotes, a backslash, a tab and a non-ASCII letter, a Windows-style jar path
 * and a null one. A saved last-good inventory lets the default pipeline report mods added, updated
 * and removed since then. Reading never throws: a missing or broken file gives an empty list.
 */
package com.sellenex.crashdoctor.watchdog;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.analyze.AnalysisPipeline;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModInventoryFileTest {

    @TempDir
    Path game;

    @Test
    void lastGoodInventoryRoundTripsAndFeedsModChanges() throws Exception {
        Path file = game.resolve("config/crash_doctor/last-good-inventory.json");
        ModInfo kept = new ModInfo("kept", "The \"Kept\" \\ Mod\tä", "1.0", Path.of("C:\\mods\\kept.jar"));
        List<ModInfo> lastGood = List.of(kept, new ModInfo("upd", "Upd", "1.0", null),
                new ModInfo("gone", "Gone", "2.0", game.resolve("mods/gone.jar")));
        ModInventoryFile.write(file, lastGood);
        assertEquals(lastGood, ModInventoryFile.read(file));

        // Compared with last good, fresh is added, upd goes from 1.0 to 1.1, gone is removed and
        // kept is unchanged. The log holds only a plain loading line, and the mod-change diagnosis
        // comes out primary.
        List<ModInfo> now = List.of(kept, new ModInfo("upd", "Upd", "1.1", null), new ModInfo("fresh", "Fresh", "0.1", null));
        DiagnosisResult primary = AnalysisPipeline.createDefault()
                .run(TestFiles.context(game, "logs/latest.log", "[12:00:00] [main/INFO]: Loading 3 mods", now))
                .primary().orElseThrow();

        assertEquals("mod-changes/since-last-good", primary.id());
        // Only the added and updated mods are suspects, fresh before upd; the removed mod shows up
        // in the evidence alone.
        assertEquals(List.of("fresh", "upd"), primary.suspectedModIds());
        assertEquals(List.of("Added since the last successful launch: fresh",
                        "Updated since the last successful launch: upd (1.0 -> 1.1)",
                        "Removed since the last successful launch: gone"),
                primary.evidence().stream().map(Evidence::message).toList());
    }

    @Test
    void unreadableInventoryReadsEmptyAndAFailedWriteDoesNotThrow() throws Exception {
        Path file = game.resolve("inventory.json");
        assertEquals(List.of(), ModInventoryFile.read(file));
        Files.writeString(file, "[{\"id\": \"a\", ");
        assertEquals(List.of(), ModInventoryFile.read(file));
        // The number and the object without an id are dropped. The remaining entry gets its id as
        // its name and unknown as its version.
        Files.writeString(file, "[{\"name\": \"no id\"}, 3, {\"id\": \"a\"}]");
        assertEquals(List.of(new ModInfo("a", "a", "unknown", null)), ModInventoryFile.read(file));

        // The parent of this path is a regular file, so the write cannot succeed; write does not
        // throw, and nothing can be read back.
        ModInventoryFile.write(file.resolve("below-a-file.json"), List.of(new ModInfo("a", "A", "1", null)));
        assertEquals(List.of(), ModInventoryFile.read(file.resolve("below-a-file.json")));
    }
}
