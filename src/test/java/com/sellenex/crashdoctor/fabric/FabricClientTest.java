/*
 * Drives the client features end to end through FabricSession. Each test launches the game in a
 * child JVM on a prepared folder and types console lines: clicks, key presses, chat commands, text
 * to type and list rows to pick. It then checks the printed screens by index, the output lines
 * tagged [chat], [clipboard] and [open], and the files left under config/crash_doctor and mods.
 * Screen 0 is the first screen, and screen n is the one printed after the nth typed line.
 */
package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.watchdog.CrashHistoryStore;
import com.sellenex.crashdoctor.watchdog.ModInventoryFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.sellenex.crashdoctor.fabric.FabricSession.REPORT;
import static com.sellenex.crashdoctor.fabric.FabricSession.gameDir;
import static com.sellenex.crashdoctor.fabric.FabricSession.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client jobs on the Fabric stand-in, each driven through the launcher's console. */
class FabricClientTest {

    /**
     * Each fragment is checked on its own; the lambda builds the message with the whole text only
     * when an assertion fails.
     */
    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
        }
    }

    @Test
    void launchArmsTheWatchdogTitleButtonOpensTheScreenAndQuitIsRecorded(@TempDir Path dir) throws Exception {
        // gameDir supplies alpha, beta (which depends on alpha), gamma, and a crash report whose
        // failing frame lies in AlphaMod, so the screen names Alpha as the crash's mod.
        FabricSession game = run(gameDir(dir), "click Crash Doctor");
        assertTrue(game.screen(0).startsWith("=== Title screen ===\nbutton: Crash Doctor\n"), game.output());
        assertHas(game.screen(1), "=== Crash Doctor ===", "text: Analyzed file: crash-2024-05-01_12.00.00-client.txt",
                "text: Crash involving Alpha", "text: 1. Alpha — ", "button: Disable Alpha");

        // A first launch writes every setting with its default, and only the low-confidence option
        // starts off.
        Path config = dir.resolve("config/crash_doctor");
        assertHas(Files.readString(config.resolve("crash-doctor.properties")), "crash-popup=true",
                "auto-analyze-previous-crash=true", "privacy-redaction=true", "save-history=true", "show-low-confidence=false");
        // The mod record includes beta's jar path, so the inventories must store where each jar
        // lives, not just id, name and version.
        ModInfo beta = new ModInfo("beta", "Beta", "2.0", dir.resolve("mods/beta.jar"));
        assertTrue(ModInventoryFile.read(config.resolve("mod-inventory.json")).contains(beta));
        assertTrue(ModInventoryFile.read(config.resolve("last-good-inventory.json")).contains(beta));
        // run ends by closing the console input, which the game treats as a clean quit; the launch
        // state records it as CLEAN_SHUTDOWN.
        assertHas(Files.readString(config.resolve("launch-state.json")), "\"CLEAN_SHUTDOWN\"");
    }

    @Test
    void hotkeyAndCommandsOpenTheScreenWithAChatLineOnlyInAWorld(@TempDir Path dir) throws Exception {
        // The hotkey, /crashdoctor and /crashdoctor analyze each open the screen, and Done returns
        // to the title; "join" enters a world before the last command.
        FabricSession game = run(gameDir(dir), "press key.crash_doctor.open", "click Done", "/crashdoctor", "click Done",
                "/crashdoctor analyze", "join", "/crashdoctor analyze");
        // Screens 1, 3, 5 and 7 follow the hotkey and the three commands; screen 4 follows the
        // second Done.
        for (int screen : new int[] {1, 3, 5, 7}) {
            assertTrue(game.screen(screen).startsWith("=== Crash Doctor ===\n"), game.output());
        }
        assertTrue(game.screen(4).startsWith("=== Title screen ==="));
        String out = game.output();
        // The chat line comes only after the join ("=== no screen ===") and appears exactly once,
        // so the analyze command typed at the title screen printed none.
        assertTrue(out.indexOf("[chat] Opening Crash Doctor...") > out.indexOf("=== no screen ==="), out);
        assertEquals(out.indexOf("[chat] Opening"), out.lastIndexOf("[chat] Opening"), out);
    }

    @Test
    void rulesReloadReportsTheCountsAndEachProblem(@TempDir Path dir) throws Exception {
        // In the Java source, "\\\\." becomes "\\." in the JSON, which the rule reads as the regex
        // \. that matches a literal dot.
        TestFiles.write(dir.resolve("config/crash_doctor/rules/good.json"),
                "{\"id\": \"alpha-tick\", \"pattern\": \"AlphaMod\\\\.tick\", \"title\": \"Alpha tick bug\"}");
        // bad.json holds one rule whose pattern "(" is not a valid regex and one with no id. The
        // reload therefore counts 1 rule and 2 problems, naming the first by its id and the second
        // by its position, #2.
        TestFiles.write(dir.resolve("config/crash_doctor/rules/bad.json"),
                "[{\"id\": \"x\", \"pattern\": \"(\", \"title\": \"X\"}, {\"pattern\": \"y\", \"title\": \"Y\"}]");
        String out = run(gameDir(dir), "/crashdoctor rules reload").output();
        assertHas(out, "[chat] Rules reloaded: 1 rule(s), 2 problem(s).\n[chat]   bad.json: rule 'x'",
                "\n[chat]   bad.json: rule #2");
    }

    @Test
    void diagnosisTabCopiesOpensLogsDisablesTheSuspectAndReanalyzes(@TempDir Path dir) throws Exception {
        // The session is left running so that the test can overwrite the same report at REPORT
        // with a frame in a Minecraft class before Reanalyze. Screens: 1 diagnosis, 2 and 3
        // copies, 4 logs folder, 5 confirm, 6 disabled, 7 reanalyzed.
        FabricSession game = new FabricSession(gameDir(dir)).send("click Crash Doctor", "click Copy report",
                "click Copy issue", "click Open logs folder", "click Disable Alpha", "click Yes");
        FabricSession.crash(dir, REPORT, "net.minecraft.class_310.method_1574(class_310.java:100)");
        game.send("click Reanalyze").quit();

        // The copy, issue and open actions are printed to the console with [clipboard] and [open]
        // tags.
        assertHas(game.output(), "[clipboard] # Crash Doctor Report\n", "[clipboard] ### Description\n",
                "[open] " + dir.resolve("logs") + "\n");
        assertHas(game.screen(3), "text: Issue text copied to the clipboard.");
        // Beta is listed because its fabric.mod.json depends on alpha.
        assertHas(game.screen(5), "=== Disable Alpha? ===", "These mods depend on it and may stop working: Beta");
        assertHas(game.screen(6), "=== Crash Doctor ===", "Moved to mods-disabled/");
        // Disabling moves the jar from mods/ to mods-disabled/ rather than deleting it.
        assertTrue(Files.exists(dir.resolve("mods-disabled/alpha.jar")) && !Files.exists(dir.resolve("mods/alpha.jar")));
        // With only a Minecraft frame left, the reanalysis finds nothing it recognizes.
        assertHas(game.screen(7), "text: No known problem was recognized in this file.");
    }

    @Test
    void diagnosisSaysSoWhenTheGameDirectoryHasNoFiles(@TempDir Path dir) throws Exception {
        // Without gameDir the folder is empty, so there is no report or log to analyze.
        assertHas(run(dir, "click Crash Doctor").screen(1), "text: No crash report or log file was found.");
    }

    @Test
    void historyListsOpensAndClearsPastDiagnoses(@TempDir Path dir) throws Exception {
        // Screens: 1 diagnosis, 2 history, 3 past entry, 4 history again, 5 cleared. The first
        // visit shows one row, saved by the analysis on screen 1.
        FabricSession game = run(gameDir(dir), "click Crash Doctor", "click History", "row 1", "click History",
                "click Clear history");
        assertHas(game.screen(2), "text: row 1: Crash involving Alpha", "list: 1 rows");
        // An entry from history shows the Diagnosis tab button as inactive, because that tab is
        // already the one shown.
        assertHas(game.screen(3), "button: Diagnosis (inactive)", "text: Analyzed file: crash-2024-05-01_12.00.00-client.txt");
        assertHas(game.screen(5), "list: 0 rows");
        // Clearing empties the stored history on disk, not just the list on screen.
        assertTrue(new CrashHistoryStore(dir).read().isEmpty());
    }

    @Test
    void modsTabFlagsDuplicatesSearchesAndDisablesWithWarningsThenUndoes(@TempDir Path dir) throws Exception {
        // A copy of alpha's jar under another name gives the mods folder two jars with the id
        // alpha.
        Files.copy(gameDir(dir).resolve("mods/alpha.jar"), dir.resolve("mods/alpha-copy.jar"));
        // Screens: 2 mods list, 3 disable with no selection, 4 to 6 filter "doctor", pick and
        // refuse, 7 to 9 filter "gam", pick and warn, 10 confirm, 11 undo.
        FabricSession game = run(dir, "click Crash Doctor", "click Mods", "click Disable selected", "type doctor", "row 1",
                "click Disable selected", "type gam", "row 1", "click Disable selected", "click Yes", "click Undo disable");
        assertHas(game.screen(2), "list: 7 rows", "alpha  •  alpha.jar  •  duplicate id!",
                "alpha  •  alpha-copy.jar  •  duplicate id!", "beta  •  beta.jar\n");
        assertHas(game.screen(3), "text: Select a mod in the list first.");
        assertHas(game.screen(6), "'crash_doctor' is essential and cannot be disabled from here.");
        assertHas(game.screen(7), "text: row 1: Gamma 0.3", "list: 1 rows");
        // The world-content warning comes up for gamma, whose jar holds files under data/.
        assertHas(game.screen(9), "=== Disable Gamma? ===", "text: This mod adds content to worlds.");
        assertHas(game.screen(10), "Moved to mods-disabled/");
        assertHas(game.screen(11), "Restored 'gamma'");
        assertTrue(Files.exists(dir.resolve("mods/gamma.jar")));
    }

    @Test
    void bisectRunsRoundsAcrossRestartsToAResultAndFinishRestoresTheJars(@TempDir Path dir) throws Exception {
        // With alpha, beta and gamma as suspects, round 1 disables one mod (beta), and a yes
        // answer tells the player to restart.
        FabricSession first = run(gameDir(dir), "click Crash Doctor", "click Bisect", "click Start bisect",
                "click Answer this round", "click Yes, it still happens");
        assertHas(first.screen(3), "Bisect started.", "Round 1. Mods still suspected: 3. Disabled right now: 1.");
        assertHas(first.screen(4), "=== Find the problem mod ===", "Round 1, with 1 mod(s) disabled.");
        assertHas(first.screen(5), "Restart the game now for round 2");
        assertTrue(Files.exists(dir.resolve("mods-disabled/bisect/beta.jar")));

        // A new launch on the same folder opens straight on the bisect screen, so the session
        // survives the quit. "No, it is gone" in round 2 names Beta, and finishing returns to the
        // title screen.
        FabricSession second = run(dir, "click No, it is gone", "click Finish and restore mods");
        assertHas(second.screen(0), "=== Find the problem mod ===", "Round 2, with 1 mod(s) disabled.");
        assertHas(second.screen(1), "text: The problem comes from: Beta");
        assertTrue(second.screen(2).startsWith("=== Title screen ==="));
        assertTrue(Files.exists(dir.resolve("mods/beta.jar")));
        assertFalse(Files.exists(dir.resolve("config/crash_doctor/bisect-session.json")));
    }

    @Test
    void bisectCancelRestoresTheJarsAndOneModIsTooFew(@TempDir Path dir) throws Exception {
        // Screen 4 follows the cancel, and the three jars are back in mods/.
        FabricSession game = run(gameDir(dir), "click Crash Doctor", "click Bisect", "click Start bisect",
                "click Cancel bisect and restore mods");
        assertHas(game.screen(4), "Bisect cancelled.", "button: Start bisect");
        assertEquals(List.of(), Files.list(dir.resolve("mods-disabled/bisect")).toList());
        assertEquals(3, Files.list(dir.resolve("mods")).count());

        // A folder with alpha alone has one candidate, below the two a bisect needs.
        Path lone = dir.resolve("lone");
        TestFiles.mod(lone, "alpha");
        assertHas(run(lone, "click Crash Doctor", "click Bisect", "click Start bisect").screen(3),
                "There are too few mods to bisect.");
    }

    @Test
    void settingsTogglesAreSavedAndHonouredOnTheNextAnalysis(@TempDir Path dir) throws Exception {
        // The report's exception message carries an email address for the redaction check.
        // Screens: 1 diagnosis, 2 copy, 3 settings, 4 to 8 the five toggles, 9 diagnosis tab, 10
        // reanalysis, 11 copy.
        TestFiles.write(dir.resolve(REPORT), TestFiles.crashReport("java.lang.IllegalStateException: locked by "
                + "steve@example.com\n\tat net.minecraft.class_310.method_1574(class_310.java:100)"));
        FabricSession game = run(dir, "click Crash Doctor", "click Copy report", "click Settings",
                "click Crash popup window", "click Offer to analyze the previous crash",
                "click Hide personal details in reports", "click Keep a crash history",
                "click Show low-confidence diagnoses", "click Diagnosis", "click Reanalyze", "click Copy report");
        // With the default low-confidence setting off, a plain exception gives no diagnosis;
        // screen 10 shows it once that setting is on.
        assertHas(game.screen(1), "text: No known problem was recognized in this file.");
        assertHas(game.screen(10), "text: Confidence: Low");
        String out = game.output();
        // The first copy has the address replaced by <EMAIL>, and the second copy, made after
        // redaction was turned off, contains the address.
        assertTrue(out.indexOf("<EMAIL>") < out.indexOf("steve@example.com") && out.contains("<EMAIL>"), out);
        assertHas(Files.readString(dir.resolve("config/crash_doctor/crash-doctor.properties")), "crash-popup=false",
                "auto-analyze-previous-crash=false", "privacy-redaction=false", "save-history=false", "show-low-confidence=true");
        // Only the first analysis was stored; the reanalysis ran after the history had been turned
        // off.
        assertEquals(1, new CrashHistoryStore(dir).read().size());
    }
}
