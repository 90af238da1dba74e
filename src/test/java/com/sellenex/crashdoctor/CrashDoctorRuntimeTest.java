/*
 * Checks how CrashDoctorRuntime chooses files and how the SHOW_LOW_CONFIDENCE setting changes the
 * outcome for a crash whose only frame is in the JDK. With no files, nothing is found; with only
 * logs/latest.log, that log is analyzed; once a crash report exists, it is chosen instead. With
 * default settings the report gives no diagnosis, and the history entry is titled "No clear cause
 * identified". With the setting on, the primary diagnosis has LOW confidence, and the newest
 * history entry is expected to carry the low-confidence title. The watchdog configuration is
 * shared state, so it is saved first and restored in finally.
 */
package com.sellenex.crashdoctor;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.watchdog.CrashDoctorConfig;
import com.sellenex.crashdoctor.watchdog.CrashHistoryStore;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrashDoctorRuntimeTest {

    @Test
    void lowConfidenceDiagnosesShowOnlyWithTheSettingOn(@TempDir Path game) throws Exception {
        FabricLoaderImpl.INSTANCE.load(game);
        // updateConfig changes configuration that outlives this test, hence the copy restored in
        // finally.
        CrashDoctorConfig before = CrashWatchdog.config();
        try {
            CrashWatchdog.updateConfig(CrashDoctorConfig.defaults());
            assertFalse(CrashDoctorRuntime.analyzeLatest().foundFile());
            Path log = TestFiles.write(game.resolve("logs/latest.log"), "[12:00:00] [main/INFO]: Loading");
            assertEquals(log, CrashDoctorRuntime.analyzeLatest().analyzedFile());

            Path report = TestFiles.write(game.resolve("crash-reports/crash-2024-05-01_12.00.00-client.txt"),
                    TestFiles.crashReport("java.lang.IllegalStateException: nobody in particular\n"
                            + "\tat java.base/java.lang.Thread.run(Thread.java:840)"));
            // The crash report must win over the latest.log written above.
            AnalysisOutcome hidden = CrashDoctorRuntime.analyzeLatest();
            assertEquals(report, hidden.analyzedFile());
            assertTrue(hidden.report().diagnoses().isEmpty());
            assertTrue(hidden.markdownReport().contains("No diagnosis could be produced"));
            // The history is read from the game folder, so this checks that even a run with no
            // diagnosis is recorded under a fallback title.
            assertEquals("No clear cause identified", new CrashHistoryStore(game).read().get(0).title());

            CrashWatchdog.updateConfig(CrashDoctorConfig.defaults().with(CrashDoctorConfig.Key.SHOW_LOW_CONFIDENCE, true));
            // Analyzing the same report again adds a second history entry, which the next
            // assertion expects read() to list first.
            AnalysisOutcome shown = CrashDoctorRuntime.analyzeFile(report);
            assertEquals(Confidence.LOW, shown.report().primary().orElseThrow().confidence());
            assertEquals("Crash with no clearly responsible mod", new CrashHistoryStore(game).read().get(0).title());
        } finally {
            CrashWatchdog.updateConfig(before);
        }
    }
}
