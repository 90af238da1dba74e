package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.sellenex.crashdoctor.fabric.FabricSession.crash;
import static com.sellenex.crashdoctor.fabric.FabricSession.gameDir;
import static com.sellenex.crashdoctor.fabric.FabricSession.popups;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Abnormal ends on the Fabric stand-in: the crash popup, and the question at the next title screen. */
class FabricWatchdogTest {

    private static final String FRAME = "com.example.alpha.AlphaMod.tick(AlphaMod.java:42)";

    @Test
    void killedGamesStartThePopupAndTheNextTitleScreenOffersTheCrash(@TempDir Path dir) throws Exception {
        // Killed in a world after a crash report appeared: the join is recorded, the popup starts on it.
        FabricSession first = new FabricSession(gameDir(dir)).send("join");
        Path report = crash(dir, "crash-reports/crash-2024-05-02_12.00.00-client.txt", FRAME);
        first.kill();
        List<ProcessHandle> popups = popups(report);
        popups.forEach(ProcessHandle::destroy);
        assertEquals(1, popups.size(), first.output());
        String state = Files.readString(dir.resolve("config/crash_doctor/launch-state.json"));
        assertTrue(state.contains("\"WORLD_JOINED\""), state);

        // The next title screen asks, Yes opens the screen on that report; a clean quit starts no popup.
        FabricSession second = new FabricSession(dir).send("click Yes");
        Path fresh = crash(dir, "crash-reports/crash-2024-05-03_12.00.00-client.txt", FRAME);
        second.quit();
        assertTrue(second.screen(0).startsWith("=== The game crashed last time ===\n"), second.output());
        assertTrue(second.screen(1).contains("text: Analyzed file: crash-2024-05-02_12.00.00-client.txt"), second.output());
        assertEquals(List.of(), popups(fresh));

        // With the popup turned off, a killed game starts none; the next title screen asks again and No goes back.
        FabricSession third = new FabricSession(dir).send("click Crash Doctor", "click Settings", "click Crash popup window");
        fresh = crash(dir, "crash-reports/crash-2024-05-04_12.00.00-client.txt", FRAME);
        third.kill();
        assertTrue(third.screen(0).startsWith("=== Title screen ==="), third.output());
        assertEquals(List.of(), popups(fresh));
        FabricSession fourth = new FabricSession(dir).send("click No", "click Crash Doctor", "click Settings",
                "click Offer to analyze the previous crash");
        crash(dir, "crash-reports/crash-2024-05-05_12.00.00-client.txt", FRAME);
        fourth.kill();
        assertTrue(fourth.screen(0).startsWith("=== The game crashed last time ==="), fourth.output());
        assertTrue(fourth.screen(1).startsWith("=== Title screen ===\nbutton: Crash Doctor\n"), fourth.output());

        // With the question turned off, the title screen after an abnormal end asks nothing.
        assertTrue(FabricSession.run(dir).screen(0).startsWith("=== Title screen ==="));
    }

    @Test
    void aJvmCrashLogOfferedAfterAKillReopensFromHistory(@TempDir Path dir) throws Exception {
        FabricSession first = new FabricSession(gameDir(dir));
        TestFiles.write(dir.resolve("hs_err_pid42.log"), "# A fatal error has been detected by the Java Runtime Environment:");
        first.kill();
        FabricSession second = FabricSession.run(dir, "click Yes", "click History", "row 1");
        assertTrue(second.screen(1).contains("text: Analyzed file: hs_err_pid42.log"), second.output());
        assertTrue(second.screen(3).contains("text: Analyzed file: hs_err_pid42.log"), second.output());
    }
}
