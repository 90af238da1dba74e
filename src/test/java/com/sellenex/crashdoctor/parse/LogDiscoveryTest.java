/*
 * Checks which files count as crash artifacts under a temporary game directory and that the newest
 * one wins by modification time. Each file is written with a controlled timestamp. The assertions
 * pin down that only crash-*.txt under crash-reports counts as a crash report, and that
 * hs_err_pid*.log in the game root also counts as a crash artifact. The last check shows that
 * latestLog is found by its location rather than by its age.
 */
package com.sellenex.crashdoctor.parse;

import com.sellenex.crashdoctor.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogDiscoveryTest {

    @TempDir
    Path game;

    /**
     * Offsets are added to one fixed base time, so every timestamp is positive and a larger
     * modifiedMs always means a newer file.
     */
    private Path file(String relative, long modifiedMs) throws Exception {
        Path file = TestFiles.write(game.resolve(relative), "text");
        Files.setLastModifiedTime(file, FileTime.fromMillis(1_700_000_000_000L + modifiedMs));
        return file;
    }

    @Test
    void newestArtifactIsChosenAcrossCrashReportsAndJvmLogs() throws Exception {
        assertEquals(Optional.empty(), LogDiscovery.newestCrashArtifact(game));
        assertEquals(Optional.empty(), LogDiscovery.latestLog(game));

        Path older = file("crash-reports/crash-2024-01-01_10.00.00-client.txt", 1000);
        Path newer = file("crash-reports/crash-2024-01-02_10.00.00-client.txt", 2000);
        // These three files are all newer than both reports, yet neither lookup ever returns them,
        // so a .log under crash-reports, a non-crash name, and an hs_err_pid file ending in .txt
        // are all ignored.
        file("crash-reports/notes.txt", 9000);
        file("crash-reports/crash-2024-01-03_10.00.00-client.log", 9000);
        file("hs_err_pid7.txt", 9000);
        assertEquals(Optional.of(newer), LogDiscovery.newestCrashReport(game));
        assertEquals(Optional.of(newer), LogDiscovery.newestCrashArtifact(game));

        // At offset 3000 this JVM log is newer than the 2000 report, so newestCrashArtifact
        // switches to it while newestCrashReport still ignores it.
        Path jvmCrash = file("hs_err_pid42.log", 3000);
        assertEquals(Optional.of(jvmCrash), LogDiscovery.newestCrashArtifact(game));
        assertEquals(Optional.of(newer), LogDiscovery.newestCrashReport(game));

        // Moving the older report to offset 4000 makes it the newest of all, so the choice follows
        // modification time and not the date written in the file name.
        Files.setLastModifiedTime(older, FileTime.fromMillis(1_700_000_000_000L + 4000));
        assertEquals(Optional.of(older), LogDiscovery.newestCrashArtifact(game));

        // At offset 0 this file is older than every other file, yet latestLog still returns it.
        Path log = file("logs/latest.log", 0);
        assertEquals(Optional.of(log), LogDiscovery.latestLog(game));
    }
}
