package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.TestFiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The game launched through the Fabric launcher in a child JVM, driven with console lines. */
final class FabricSession {

    static final String REPORT = "crash-reports/crash-2024-05-01_12.00.00-client.txt";

    private final Process process;
    private final Writer in;
    private final StringBuffer out = new StringBuffer();
    private final Thread reader;
    private int sent;

    FabricSession(Path gameDir) throws IOException, InterruptedException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Main", gameDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        in = process.outputWriter(StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (BufferedReader lines = process.inputReader(StandardCharsets.UTF_8)) {
                lines.lines().forEach(line -> out.append(line).append('\n'));
            } catch (IOException ignored) {
                // the game is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        awaitScreens();
    }

    /** Launches, types the lines, then ends the input (a clean quit). */
    static FabricSession run(Path gameDir, String... lines) throws Exception {
        return new FabricSession(gameDir).send(lines).quit();
    }

    /**
     * A game folder with three mods (beta depends on alpha, gamma has data files) and a crash
     * report whose failing frame belongs to alpha.
     */
    static Path gameDir(Path dir) throws IOException {
        TestFiles.mod(dir, "alpha", "fabric.mod.json", "{\"id\": \"alpha\", \"name\": \"Alpha\", \"version\": \"1.0.0\"}",
                "com/example/alpha/AlphaMod.class", "");
        TestFiles.mod(dir, "beta", "fabric.mod.json",
                "{\"id\": \"beta\", \"name\": \"Beta\", \"version\": \"2.0\", \"depends\": {\"alpha\": \"*\"}}");
        TestFiles.mod(dir, "gamma", "fabric.mod.json", "{\"id\": \"gamma\", \"name\": \"Gamma\", \"version\": \"0.3\"}",
                "data/gamma/recipes/gem.json", "{}");
        crash(dir, REPORT, "com.example.alpha.AlphaMod.tick(AlphaMod.java:42)");
        return dir;
    }

    static Path crash(Path dir, String report, String frame) throws IOException {
        return TestFiles.write(dir.resolve(report), TestFiles.crashReport(
                "java.lang.NullPointerException: value is null\n\tat " + frame));
    }

    /** Types each line and waits until the console has printed the screen after it. */
    FabricSession send(String... lines) throws IOException, InterruptedException {
        for (String line : lines) {
            in.write(line + "\n");
        }
        in.flush();
        sent += lines.length;
        awaitScreens();
        return this;
    }

    private void awaitScreens() throws InterruptedException {
        for (long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); screens().size() <= sent; ) {
            if (!reader.isAlive() || System.nanoTime() > deadline) {
                fail("the console stopped early:\n" + out);
            }
            Thread.sleep(20);
        }
    }

    /** Every screen printed: the first one, then one per line typed; complete once the game ended. */
    List<String> screens() {
        return Arrays.stream(out.toString().split("(?m)^(?==== )")).filter(s -> s.startsWith("=== ")).toList();
    }

    String screen(int index) {
        return screens().get(index);
    }

    String output() {
        return out.toString();
    }

    FabricSession quit() throws Exception {
        in.close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out::toString);
        reader.join();
        assertEquals(0, process.exitValue(), out::toString);
        return this;
    }

    /**
     * Ends the game as a crash does: SIGTERM runs the shutdown hooks but not the client's stopping
     * hooks. Through the handle, as Process.destroy would also close stdin, which the console reads
     * as a quit.
     */
    void kill() throws InterruptedException {
        process.toHandle().destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        reader.join();
    }

    /** Running crash popups started on a file under this path. */
    static List<ProcessHandle> popups(Path path) {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .filter(cmd -> cmd.contains("CrashPopupApp") && cmd.contains(path.toString())).isPresent()).toList();
    }
}
