/*
 * Builds a throwaway game folder with two small mod jars and a crash report, then starts the Forge
 * launcher's main class in a separate JVM on that folder and drives it by writing command lines to
 * its standard input. Each test then checks either the files the mod writes under
 * config/crash_doctor or the screen, button and chat lines on standard output, with assertInOrder
 * requiring them in sequence. run closes the input so the launcher stops by itself and insists on
 * exit code 0. The world-join test instead keeps the first process open, kills it, and launches
 * again to see how an abnormal end is treated.
 */
package com.sellenex.crashdoctor.forge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod launched through the Forge launcher in a child JVM, on a game folder made here, driven with console lines. */
class ForgeLaunchTest {

    /**
     * JUnit makes a fresh directory for each test, so every test starts from exactly the files
     * gameDir writes.
     */
    @TempDir
    Path game;

    /** Two mods (shinyores depends on coollib) and a crash report whose failing frame is shinyores'. */
    @BeforeEach
    void gameDir() throws IOException {
        // coollib gets no extra TOML, while shinyores declares a mandatory dependency on coollib,
        // which is what lets the Mods tab name Shiny Ores as a dependent of Cool Lib.
        jar("coollib", "Cool Lib", "");
        jar("shinyores", "Shiny Ores", "[[dependencies.shinyores]]\nmodId = \"coollib\"\nmandatory = true\n");
        // The report's failing frame is in com.example.shinyores, the same package as the class
        // entry jar() puts in shinyores.jar.
        crash("crash-2026-01-01_10.00.00-client.txt");
    }

    @Test
    void launchArmsTheWatchdogAndACleanStopIsRecorded() throws Exception {
        // The inventory check needs forge with a null jar, then crash_doctor, then shinyores with
        // its path under mods, in that order, because assertInOrder only searches forward.
        run();
        Path dir = game.resolve("config/crash_doctor");
        assertTrue(Files.readString(dir.resolve("crash-doctor.properties")).contains("crash-popup=true"));
        assertInOrder(Files.readString(dir.resolve("mod-inventory.json")),
                "{\"id\": \"forge\", \"name\": \"Forge\", \"version\": \"47.2.0\", \"jar\": null}",
                "{\"id\": \"crash_doctor\", \"name\": \"Crash Doctor\", \"version\": \"1.0.0\"",
                "{\"id\": \"shinyores\", \"name\": \"Shiny Ores\", \"version\": \"1.0\", \"jar\": \""
                        + game.resolve("mods/shinyores.jar") + "\"}");
        assertTrue(Files.exists(dir.resolve("last-good-inventory.json")));
        assertTrue(Files.readString(dir.resolve("launch-state.json")).contains("CLEAN_SHUTDOWN"));
    }

    @Test
    void titleButtonHotkeyAndCommandsOpenTheScreen() throws Exception {
        // A rule with an id but no pattern, so the reload command has zero good rules and one
        // problem to report.
        Files.writeString(Files.createDirectories(game.resolve("config/crash_doctor/rules")).resolve("bad.json"),
                "{\"id\": \"x\", \"title\": \"X\"}");
        // Opens the screen from the title button and closes it, opens it with the key binding and
        // closes it, types a command before joining, which must print nothing, then joins and uses
        // both commands.
        String out = run("click Crash Doctor", "click Done", "press key.crash_doctor.open", "click Done",
                "/crashdoctor", "join", "/crashdoctor analyze", "/crashdoctor rules reload");
        assertInOrder(out, "=== Title screen ===", "button: Crash Doctor",
                "=== Crash Doctor ===", "Analyzed file: crash-2026-01-01_10.00.00-client.txt", "Crash involving Shiny Ores",
                "=== Title screen ===", "=== Crash Doctor ===", "=== Title screen ===", "=== Crash Doctor ===",
                "=== no screen ===", "[chat] Opening Crash Doctor...", "=== Crash Doctor ===",
                "[chat] Rules reloaded: 0 rule(s), 1 problem(s).", "[chat]   bad.json: rule 'x': missing 'pattern'");
        // No chat line for the commands typed before joining a world.
        assertTrue(out.indexOf("[chat]") > out.indexOf("=== no screen ==="), out);
    }

    @Test
    void worldJoinIsRecordedAndAfterAnAbnormalEndTheTitleScreenOffersTheCrash() throws Exception {
        // Uses start() rather than run() because the input has to stay open until the join has
        // been confirmed.
        Process first = start();
        try (Writer in = first.outputWriter(UTF_8); BufferedReader out = first.inputReader(UTF_8)) {
            in.write("join\n");
            in.flush();
            // The launcher prints "=== no screen ===" after joining; a null line means the process
            // ended before getting there.
            for (String line = out.readLine(); !"=== no screen ===".equals(line); line = out.readLine()) {
                assertNotNull(line, "the game ended before joining");
            }
            assertTrue(Files.readString(game.resolve("config/crash_doctor/launch-state.json")).contains("WORLD_JOINED"));
            // Killing the process, rather than closing its input, leaves no clean stop in
            // launch-state, so the next launch treats the previous one as abnormal.
            first.destroyForcibly().waitFor(60, TimeUnit.SECONDS);
        }
        // A second report with a later name, so the test can show that the popup analyzes it
        // rather than the one gameDir wrote.
        crash("crash-2026-01-02_10.00.00-client.txt");
        assertInOrder(run("click Yes"), "=== The game crashed last time ===", "button: Yes", "button: No",
                "=== Crash Doctor ===", "Analyzed file: crash-2026-01-02_10.00.00-client.txt");
    }

    @Test
    void modsTabListsForgeModsAndWarnsOfDependentsBeforeDisabling() throws Exception {
        // After "type cool" the list shrinks from 5 rows to 1, and disabling that row asks for
        // confirmation before anything moves.
        String out = run("click Crash Doctor", "click Mods", "type cool", "row 1", "click Disable selected", "click Yes");
        assertInOrder(out, "row 1: Cool Lib 1.0", "row 2: Crash Doctor 1.0.0", "row 3: Forge 47.2.0",
                "row 4: Minecraft 1.20.1", "row 5: Shiny Ores 1.0", "shinyores.jar", "list: 5 rows",
                "list: 1 rows, row 1 selected", "=== Disable Cool Lib? ===",
                "These mods depend on it and may stop working: Shiny Ores");
        // Confirming with Yes must move the jar from mods into mods-disabled.
        assertTrue(Files.exists(game.resolve("mods-disabled/coollib.jar")), out);
    }

    private Process start() throws IOException {
        // Runs the same java executable and classpath as the test JVM; stderr goes to the test's
        // own stderr so launcher errors show in the test log.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraftforge.launch.Main", game.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
    }

    /** Launches, types the lines, ends the input (a clean stop) and returns what the console printed. */
    private String run(String... lines) throws Exception {
        Process process = start();
        // Closing the writer when the try ends sends end of input, which is the clean stop the
        // other checks rely on.
        try (Writer in = process.outputWriter(UTF_8)) {
            for (String line : lines) {
                in.write(line + "\n");
            }
        }
        // Output is read to the end before waitFor; waiting first could stall a child whose output
        // fills the pipe.
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /**
     * Each part is searched for from just past the end of the previous match, so parts must appear
     * in order and without overlap; for example, in "a b a" with parts "b", "a", b is found at 2
     * and the search for a starts at 3, finding it at 4.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue(found >= 0, "missing after " + at + ": " + part + "\n" + text);
            at = found + part.length();
        }
    }

    /**
     * Writes mods/<id>.jar holding a META-INF/mods.toml with the id, display name, version 1.0 and
     * any extra TOML, plus an empty com/example/<id>/Main.class entry.
     */
    private void jar(String id, String name, String more) throws IOException {
        Path jar = Files.createDirectories(game.resolve("mods")).resolve(id + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            zip.write(("modLoader = \"javafml\"\n[[mods]]\nmodId = \"" + id + "\"\ndisplayName = \"" + name
                    + "\"\nversion = \"1.0\"\n" + more).getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry("com/example/" + id + "/Main.class"));
        }
    }

    /**
     * One exception with a single com.example.shinyores frame, and a System Details section; there
     * is no Time line.
     */
    private void crash(String name) throws IOException {
        Files.writeString(Files.createDirectories(game.resolve("crash-reports")).resolve(name),
                "---- Minecraft Crash Report ----\nDescription: Ticking block entity\n\n"
                        + "java.lang.NullPointerException: data is null\n\tat com.example.shinyores.Main.tick(Main.java:42)\n\n"
                        + "-- System Details --\nDetails:\n\tMinecraft Version: 1.20.1\n");
    }
}
