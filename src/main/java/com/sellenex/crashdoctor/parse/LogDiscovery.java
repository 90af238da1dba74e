/*
 * Finds candidate files in a game directory: the newest crash-reports/crash-*.txt, logs/latest.log
 * if it is a regular file, and the newer of that crash report and the newest hs_err_pid*.log in
 * the directory itself. Both newest searches go through newest, which turns a missing folder or a
 * listing failure into an empty result. Timestamps come from modified, which never throws.
 */
package com.sellenex.crashdoctor.parse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/** Finds the files worth analyzing in a game directory. Never throws; empty when there is none. */
public final class LogDiscovery {

    private LogDiscovery() {}

    /** The newest crash-reports/crash-*.txt. */
    public static Optional<Path> newestCrashReport(Path gameDir) {
        return newest(gameDir.resolve("crash-reports"), "crash-", ".txt");
    }

    /** logs/latest.log. */
    public static Optional<Path> latestLog(Path gameDir) {
        Path log = gameDir.resolve("logs").resolve("latest.log");
        return Files.isRegularFile(log) ? Optional.of(log) : Optional.empty();
    }

    /** The newest of the crash reports and the JVM's hs_err_pid*.log files in the game directory. */
    public static Optional<Path> newestCrashArtifact(Path gameDir) {
        // Each side gives at most one path, and the one with the later modification time wins; if
        // both sides are empty, so is the result.
        return Stream.concat(newestCrashReport(gameDir).stream(), newest(gameDir, "hs_err_pid", ".log").stream())
                .max(Comparator.comparingLong(LogDiscovery::modified));
    }

    private static Optional<Path> newest(Path dir, String prefix, String suffix) {
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files with both the prefix and the suffix count; on equal modification
            // times, the greater file name wins.
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)
                            && p.getFileName().toString().endsWith(suffix) && Files.isRegularFile(p))
                    .max(Comparator.comparingLong(LogDiscovery::modified)
                            .thenComparing(p -> p.getFileName().toString()));
        } catch (IOException | RuntimeException e) {
            // Listing and stream errors give empty instead of reaching the caller, which keeps the
            // class from throwing.
            return Optional.empty();
        }
    }

    private static long modified(Path file) {
        try {
            // An unreadable timestamp counts as 0, so that file loses to any file whose time can
            // be read.
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }
}
