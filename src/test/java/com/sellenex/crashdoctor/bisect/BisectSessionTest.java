/*
 * Exercises BisectSession across simulated restarts. Start moves some jars out of mods/. After
 * each recorded answer the test reloads the session from the game folder, as a fresh launch would.
 * Finish or cancel must put every jar back and remove the saved session, so that a later load
 * finds nothing.
 */
package com.sellenex.crashdoctor.bisect;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.model.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BisectSessionTest {

    @TempDir
    Path game;

    /**
     * Every list also holds minecraft (no jar) and crash_doctor. Its jar "c" declares a dependency
     * on "a" in fabric.mod.json, so each round must keep a enabled while c is enabled.
     */
    private List<ModInfo> mods(String... ids) throws Exception {
        List<ModInfo> mods = new ArrayList<>(List.of(new ModInfo("minecraft", "Minecraft", "1.20.1", null),
                TestFiles.mod(game, "crash_doctor")));
        for (String id : ids) {
            mods.add(id.equals("c") ? TestFiles.mod(game, "c", "fabric.mod.json", "{\"id\": \"c\", \"depends\": {\"a\": \"*\"}}")
                    : TestFiles.mod(game, id));
        }
        return mods;
    }

    /**
     * Names are sorted so assertions don't rest on the order Files.list returns;
     * try-with-resources closes the directory stream.
     */
    private List<String> jarsIn(String folder) throws Exception {
        try (var files = Files.list(game.resolve(folder))) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void roundsAcrossRestartsNarrowToTheCulpritAndFinishRestoresEveryJar() throws Exception {
        // Five candidates, a to e. The fewer-than-two test shows that minecraft and crash_doctor
        // are not counted as candidates.
        BisectSession session = BisectSession.start(game, mods("a", "b", "c", "d", "e")).orElseThrow();
        int rounds = 0;
        while (!session.isFinished()) {
            // The problem shows whenever d is enabled; each round the game restarts and reloads the session.
            session.recordAnswer(Files.exists(game.resolve("mods/d.jar")));
            // The session is read back from disk rather than reused, so anything not saved between
            // rounds would be lost here.
            session = BisectSession.load(game).orElseThrow();
            rounds++;
        }
        assertEquals(List.of(new BisectSession.Entry("d.jar", "D")), session.culprits());
        // Halving five suspects takes three rounds: 5 to at most 3, to at most 2, to 1.
        assertEquals(3, rounds);

        session.finish();
        // crash_doctor.jar stays in mods/ throughout, and every other jar is back.
        assertEquals(List.of("a.jar", "b.jar", "c.jar", "crash_doctor.jar", "d.jar", "e.jar"), jarsIn("mods"));
        assertEquals(List.of(), jarsIn("mods-disabled/bisect"));
        assertEquals(Optional.empty(), BisectSession.load(game));
    }

    @Test
    void everyRoundKeepsWhatEnabledModsNeedAndCancelRestoresEveryJar() throws Exception {
        // A ']' in a jar name must not end the saved list.
        BisectSession session = BisectSession.start(game, mods("a", "[1.20.1] b", "e", "c", "d")).orElseThrow();
        // The first round disables only "[1.20.1] b", which is saved and reloaded intact despite
        // its brackets.
        assertEquals(List.of(new BisectSession.Entry("[1.20.1] b.jar", "[1.20.1] b")), session.disabledNow());
        assertEquals(List.of("[1.20.1] b.jar"), jarsIn("mods-disabled/bisect"));

        // After a restart, round 2 halves a, e, c, d: c still needs a.
        BisectSession.load(game).orElseThrow().recordAnswer(true);
        // After the yes answer, b.jar has left the disabled folder and only e.jar is there.
        assertEquals(List.of("e.jar"), jarsIn("mods-disabled/bisect"));

        BisectSession.load(game).orElseThrow().cancelAndRestore();
        // "[1.20.1] b.jar" sorts first because '[' (0x5B) comes before 'a' (0x61).
        assertEquals(List.of("[1.20.1] b.jar", "a.jar", "c.jar", "crash_doctor.jar", "d.jar", "e.jar"), jarsIn("mods"));
        assertEquals(Optional.empty(), BisectSession.load(game));
    }

    @Test
    void fewerThanTwoCandidatesStartsNothing() throws Exception {
        // a is the only candidate, so no session starts.
        assertEquals(Optional.empty(), BisectSession.start(game, mods("a")));
        assertEquals(List.of("a.jar", "crash_doctor.jar"), jarsIn("mods"));
        // A refused start writes no session file and moves no jar.
        assertTrue(Files.notExists(game.resolve("config/crash_doctor/bisect-session.json")));
    }
}
