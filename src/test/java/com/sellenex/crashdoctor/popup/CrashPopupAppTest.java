/*
 * End-to-end checks of the crash popup window. Each test writes a mod inventory and a crash report
 * into a temporary game directory, starts CrashPopupApp.main on them and waits for the window. It
 * then walks the window's Swing tree for visible text and buttons, clicks the copy button and
 * reads the system clipboard. Both tests are skipped when there is no display. Each test disposes
 * of its window in finally, so a failed assertion does not leave behind a frame that the next
 * test's title search could find.
 */
package com.sellenex.crashdoctor.popup;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.watchdog.ModInventoryFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class CrashPopupAppTest {

    /**
     * Walks the tree depth-first: labels and text components add their text, one entry per line,
     * and buttons are gathered for clicking later. JLabel, JTextComponent and AbstractButton are
     * all Containers too, so their children are visited as well.
     */
    private static void collect(Component component, StringBuilder text, List<AbstractButton> buttons) {
        if (component instanceof JLabel label) text.append(label.getText()).append('\n');
        if (component instanceof JTextComponent area) text.append(area.getText()).append('\n');
        if (component instanceof AbstractButton button) buttons.add(button);
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) collect(child, text, buttons);
        }
    }

    @Test
    void windowShowsTheDiagnosisAndCopiesTheRedactedReport(@TempDir Path game) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // The real home directory is put into the report so the clipboard check can prove it was
        // replaced by <USER_HOME> rather than left as is.
        String home = System.getProperty("user.home");
        // The inventory lists a mod holding com/example/user/Main.class, the class in the report's
        // stack frame; the expected window text ties the diagnosis and the fix to that mod.
        ModInventoryFile.write(game.resolve("config/crash_doctor/mod-inventory.json"),
                List.of(TestFiles.mod(game, "user", "com/example/user/Main.class", "")));
        Path report = TestFiles.write(game.resolve("crash-reports/crash-2024-05-01_12.00.00-client.txt"),
                TestFiles.crashReport("java.lang.IllegalStateException: Cannot open " + home
                        + "/saves/World --accessToken s3cr3tT0ken\n\tat com.example.user.Main.tick(Main.java:5)"));

        StringBuilder text = new StringBuilder();
        List<AbstractButton> buttons = new java.util.ArrayList<>();
        JFrame window = showPopup(game, report, text, buttons);
        try {
            // The message supplier text::toString only runs when an assertion fails, so a failure
            // message shows all the collected window text.
            assertTrue(text.indexOf("Crash involving User") >= 0, text::toString);
            assertTrue(text.indexOf("1. Check for an update to User (installed: 1.0).") >= 0, text::toString);
            assertTrue(text.indexOf("Top suspects:\n  1. User — Named by diagnosis") >= 0, text::toString);

            String clipboard = copySupportReport(buttons);
            assertTrue(clipboard.startsWith("# Crash Doctor Report"), clipboard);
            assertTrue(clipboard.contains("Cannot open <USER_HOME>/saves/World --accessToken <TOKEN>"), clipboard);
            // Neither the raw home path followed by a separator nor the token may appear anywhere
            // in the copied report.
            assertFalse(clipboard.contains(home + "/") || clipboard.contains("s3cr3tT0ken"), clipboard);
        } finally {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    @Test
    void fabricReportIsLabelledFabricAndItsJarsAreNotWrongLoader(@TempDir Path game) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ModInventoryFile.write(game.resolve("config/crash_doctor/mod-inventory.json"),
                List.of(TestFiles.mod(game, "sodium", "net/caffeinemc/Sodium.class", "")));
        // The only stack frame is a net.minecraft one, while the report's Fabric Mods section and
        // launched version name fabric-loader. The loader must therefore be read as Fabric, and
        // the installed Fabric jar must not be flagged as a mod for some other loader, either in
        // the window or in the clipboard.
        Path report = TestFiles.write(game.resolve("crash-reports/crash-2024-05-01_12.00.00-client.txt"),
                TestFiles.crashReport("java.lang.IllegalStateException: boom\n\tat net.minecraft.class_1937.method_18472(class_1937.java:479)")
                        + "\tFabric Mods: \n\t\tsodium: Sodium 1.0\n\tLaunched Version: fabric-loader-0.15.11-1.20.1\n");

        StringBuilder text = new StringBuilder();
        List<AbstractButton> buttons = new java.util.ArrayList<>();
        JFrame window = showPopup(game, report, text, buttons);
        try {
            String clipboard = copySupportReport(buttons);
            assertTrue(clipboard.contains("- Loader: Fabric"), clipboard);
            assertFalse(clipboard.contains("is a Fabric mod") || text.indexOf("is a Fabric mod") >= 0, clipboard + text);
        } finally {
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    /** Runs the popup on the report and collects the text and buttons of its window. */
    private static JFrame showPopup(Path game, Path report, StringBuilder text, List<AbstractButton> buttons)
            throws Exception {
        // The loop polls every 50 ms, up to 200 times (about 10 seconds), for a showing frame
        // whose title starts with Crash Doctor; if none appears, the assertion below fails the
        // test.
        CrashPopupApp.main(new String[] {game.toString(), report.toString()});
        JFrame frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            frame = (JFrame) Arrays.stream(Frame.getFrames())
                    .filter(f -> f.isShowing() && f.getTitle().startsWith("Crash Doctor")).findFirst().orElse(null);
        }
        assertTrue(frame != null, "no popup window");
        JFrame window = frame;
        // Swing components are read on the event dispatch thread, and invokeAndWait blocks until
        // the walk ends, so text and buttons are complete on return.
        SwingUtilities.invokeAndWait(() -> collect(window.getContentPane(), text, buttons));
        return window;
    }

    private static String copySupportReport(List<AbstractButton> buttons) throws Exception {
        // If the window has no button with exactly this text, orElseThrow fails the test with
        // NoSuchElementException.
        AbstractButton copy = buttons.stream().filter(b -> b.getText().equals("Copy Support Report")).findFirst().orElseThrow();
        // The click runs on the event dispatch thread, and invokeAndWait returns only after the
        // click handler has returned, so the clipboard read below comes after it.
        SwingUtilities.invokeAndWait(copy::doClick);
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
