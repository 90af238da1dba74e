/*
 * Fixtures for the tests: a fixed environment, crash-report text in the game's layout, files
 * written with their parent folders, mod jars with a default fabric.mod.json, and an
 * AnalysisContext. context builds on write, then reads the tail of the file and parses it only
 * when its name marks it as a crash report.
 */
package com.sellenex.crashdoctor;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.model.EnvironmentInfo;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.ownership.PackageOwnershipIndex;
import com.sellenex.crashdoctor.parse.CrashReportInfo;
import com.sellenex.crashdoctor.parse.CrashReportParser;
import com.sellenex.crashdoctor.parse.FileText;
import com.sellenex.crashdoctor.parse.SafeFileReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Game folders, mod jars and crash reports that the tests make. */
public final class TestFiles {

    /**
     * Fixed values, unlike EnvironmentInfo.capture, so results do not depend on the JVM running
     * the tests.
     */
    public static final EnvironmentInfo ENV =
            new EnvironmentInfo("1.20.1", "Fabric", "0.15.11", "17.0.9", "Linux 6.1", "amd64", 2048);

    private TestFiles() {}

    /** A crash report in the game's layout around the given exception block. */
    public static String crashReport(String body) {
        // The given body sits between the header lines and the "A detailed walkthrough" line,
        // followed by a System Details section.
        return "---- Minecraft Crash Report ----\nTime: 2024-05-01 12:00:00\nDescription: Unexpected error\n\n"
                + body + "\n\nA detailed walkthrough of the error, its code path and all known details is as follows:\n"
                + "-- System Details --\nDetails:\n\tMinecraft Version: 1.20.1\n\tJava Version: 17.0.9\n";
    }

    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Creates or replaces the file and returns its path.
        return Files.writeString(file, text);
    }

    /** A jar in gameDir/mods holding the name/content pairs, with a plain fabric.mod.json unless one is given. */
    public static ModInfo mod(Path gameDir, String id, String... entries) throws IOException {
        // entries must alternate name and content and have an even count; an odd count fails on
        // all.get(i + 1).
        Path jar = gameDir.resolve("mods").resolve(id + ".jar");
        Files.createDirectories(jar.getParent());
        List<String> all = new ArrayList<>(List.of(entries));
        // A supplied fabric.mod.json or META-INF/mods.toml replaces the default; for example,
        // mod(dir, "alpha") writes only {"schemaVersion": 1, "id": "alpha", "version": "1.0"}.
        if (!all.contains("fabric.mod.json") && !all.contains("META-INF/mods.toml")) {
            all.addAll(List.of("fabric.mod.json", "{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"1.0\"}"));
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            for (int i = 0; i < all.size(); i += 2) {
                zip.putNextEntry(new ZipEntry(all.get(i)));
                zip.write(all.get(i + 1).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Built from the id, not read back from the jar: "alpha" becomes "Alpha" 1.0, even when a
        // supplied manifest says otherwise; an empty id throws.
        return new ModInfo(id, Character.toUpperCase(id.charAt(0)) + id.substring(1), "1.0", jar);
    }

    /** Writes the file under gameDir and builds the context for it as CrashPopupApp does. */
    public static AnalysisContext context(Path gameDir, String relative, String text, List<ModInfo> mods)
            throws IOException {
        Path file = write(gameDir.resolve(relative), text);
        // orElseThrow makes the test fail right away if the file cannot be read.
        FileText fileText = SafeFileReader.readTail(file, SafeFileReader.DEFAULT_MAX_BYTES).orElseThrow();
        // Only files whose name starts with "crash-" are parsed as crash reports; other files get
        // null.
        CrashReportInfo info = file.getFileName().toString().startsWith("crash-")
                ? CrashReportParser.parse(fileText.text()) : null;
        // The ownership index is built from the same mods list the context carries.
        return new AnalysisContext(gameDir, ENV, mods, fileText, info, PackageOwnershipIndex.build(mods));
    }
}
