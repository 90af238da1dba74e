package com.sellenex.crashdoctor.watchdog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Persists the latest launch-progress marker so the JVM-death hook and the next start can tell
 * how far the session got.
 */
public final class LaunchStateTracker {

	/**
	 * Declared in launch order. startupFailed treats the first two as startup.
	 */
	public enum Phase {
		LAUNCH_STARTED,
		CLIENT_INIT,
		MENU_REACHED,
		WORLD_JOINED,
		CLEAN_SHUTDOWN
	}

	public record PreviousState(Phase phase, long launchEpochMs) {
	}

	/**
	 * Matches exactly the layout record() writes, not general JSON.
	 */
	private static final Pattern PHASE_PATTERN = Pattern.compile("\"phase\"\\s*:\\s*\"(\\w+)\"");
	private static final Pattern EPOCH_PATTERN = Pattern.compile("\"launchEpochMs\"\\s*:\\s*(\\d+)");

	private final Path file;
	private final long launchEpochMs;
	/**
	 * Written on game threads and read by the shutdown hook thread.
	 */
	private volatile Phase currentPhase = Phase.LAUNCH_STARTED;

	public LaunchStateTracker(Path file) {
		this.file = file;
		// Taken at construction. CrashWatchdog builds the tracker just before recording
		// LAUNCH_STARTED.
		this.launchEpochMs = System.currentTimeMillis();
	}

	/** Epoch millis of this launch; files written at or after it belong to this session. */
	public long launchEpochMs() {
		return this.launchEpochMs;
	}

	public Phase currentPhase() {
		return this.currentPhase;
	}

	/** Reads the previous session's state, or empty when there is none or it is unreadable. */
	public static Optional<PreviousState> readPrevious(Path file) {
		if (!Files.isRegularFile(file)) {
			return Optional.empty();
		}
		try {
			String json = Files.readString(file, StandardCharsets.UTF_8);
			Matcher phase = PHASE_PATTERN.matcher(json);
			Matcher epoch = EPOCH_PATTERN.matcher(json);
			if (!phase.find()) {
				return Optional.empty();
			}
			// An unknown phase name or an out-of-range number throws IllegalArgumentException and
			// yields empty. A missing epoch becomes 0, so every artifact passes the time check.
			return Optional.of(new PreviousState(
					Phase.valueOf(phase.group(1)),
					epoch.find() ? Long.parseLong(epoch.group(1)) : 0L));
		} catch (IOException | IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** Records progress, atomically where supported; best-effort and never throws. */
	public void record(Phase phase) {
		// Updated before the write, so the hook sees the phase even if the write fails.
		this.currentPhase = phase;
		String json = "{\n"
				+ "  \"phase\": \"" + phase.name() + "\",\n"
				+ "  \"launchEpochMs\": " + this.launchEpochMs + "\n"
				+ "}\n";
		try {
			Files.createDirectories(this.file.getParent());
			// Writing a sibling temp file then moving it means a reader never sees a half-written
			// file. The fallback move replaces the file but not atomically.
			Path temp = this.file.resolveSibling(this.file.getFileName() + ".tmp");
			Files.writeString(temp, json, StandardCharsets.UTF_8);
			try {
				Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException atomicUnsupported) {
				Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ignored) {
			// State tracking is best-effort; a failed write must not break the launch.
		}
	}
}
