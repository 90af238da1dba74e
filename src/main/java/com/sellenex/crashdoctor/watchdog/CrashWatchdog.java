/*
 * Tracks how far each game session gets and reacts when a session ends without a clean shutdown.
 * install runs its body once per JVM: it loads the config, finds this mod's jar and reads the
 * previous session's launch state. If that session did not shut down cleanly and auto-analysis is
 * on, install queues its newest crash artifact for a one-time title-screen prompt. Lifecycle calls
 * record phases through the shared static tracker and do nothing if install failed before creating
 * it. A shutdown hook starts a separate Java process for the popup when the session did not end in
 * CLEAN_SHUTDOWN and this session left a report.
 */
package com.sellenex.crashdoctor.watchdog;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.CrashDoctorLog;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.parse.LogDiscovery;
import com.sellenex.crashdoctor.platform.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Orchestrates the watchdog subsystem: launch-state tracking, JVM-death popup, previous-crash prompts. */
public final class CrashWatchdog {

	/**
	 * All of these are null until install sets them; an exception midway leaves the later ones
	 * null.
	 */
	private static LaunchStateTracker tracker;
	private static CrashDoctorConfig config;
	private static Path gameDirectory;
	private static Path ownJar;
	private static Path pendingPreviousCrash;
	/**
	 * Limits the title-screen prompt to one hand-off per JVM.
	 */
	private static boolean promptConsumed;
	private static boolean installed;

	private CrashWatchdog() {
	}

	/**
	 * Installs the shutdown hook and launch-state file.
	 * Never throws: a broken watchdog must not prevent the game from starting.
	 */
	public static synchronized void install() {
		if (installed) {
			return;
		}
		// Set before the try, so an install that throws is not retried.
		installed = true;
		try {
			gameDirectory = Services.PLATFORM.gameDirectory();
			config = CrashDoctorConfig.load(gameDirectory);
			List<ModInfo> mods = Services.PLATFORM.installedMods();
			// Used as the popup's classpath. It is null when this mod is not listed or its jar
			// path is not a regular file, and spawnPopup then falls back to the JVM's own
			// classpath.
			ownJar = mods.stream()
					.filter(mod -> mod.id().equals(Constants.MOD_ID))
					.map(ModInfo::jarPath)
					.filter(jar -> jar != null && Files.isRegularFile(jar))
					.findFirst()
					.orElse(null);

			Path stateFile = stateFile(gameDirectory);
			// Must run before the tracker's first record, which overwrites the same file with this
			// session's LAUNCH_STARTED.
			Optional<LaunchStateTracker.PreviousState> previous = LaunchStateTracker.readPrevious(stateFile);
			tracker = new LaunchStateTracker(stateFile);
			tracker.record(LaunchStateTracker.Phase.LAUNCH_STARTED);

			// Any recorded phase except CLEAN_SHUTDOWN counts as an abnormal exit, WORLD_JOINED
			// included. A missing or unreadable state file queues nothing.
			if (config.autoAnalyzePreviousCrash() && previous.isPresent()
					&& previous.get().phase() != LaunchStateTracker.Phase.CLEAN_SHUTDOWN) {
				pendingPreviousCrash = LogDiscovery.newestCrashArtifact(gameDirectory)
						.filter(report -> lastModified(report) >= previous.get().launchEpochMs())
						.orElse(null);
				if (pendingPreviousCrash != null) {
					CrashDoctorLog.LOGGER.info("Previous session ended abnormally; queued analysis of {}",
							pendingPreviousCrash.getFileName());
				}
			}

			// Runs off the calling thread, so an exception while writing the inventory does not
			// reach install's catch.
			CompletableFuture.runAsync(() -> ModInventoryFile.write(
					gameDirectory.resolve("config").resolve("crash_doctor").resolve("mod-inventory.json"), mods));

			// Registered only if every earlier step succeeded. onJvmShutdown still re-checks its
			// fields because they are read on the hook thread.
			Runtime.getRuntime().addShutdownHook(new Thread(CrashWatchdog::onJvmShutdown, "crash-doctor-watchdog"));
		} catch (Throwable t) {
			CrashDoctorLog.LOGGER.warn("Crash watchdog could not be installed", t);
		}
	}

	/** Records that client initialization has been reached. */
	public static void clientInit() {
		if (tracker != null) {
			tracker.record(LaunchStateTracker.Phase.CLIENT_INIT);
		}
	}

	public static synchronized CrashDoctorConfig config() {
		// Before install has loaded a config, each call returns a new defaults instance that is
		// not saved.
		return config != null ? config : CrashDoctorConfig.defaults();
	}

	public static synchronized void updateConfig(CrashDoctorConfig newConfig) {
		// Replaces only the in-memory config; persisting it is the caller's job through save.
		config = newConfig;
	}

	public static void menuReached() {
		if (tracker != null) {
			tracker.record(LaunchStateTracker.Phase.MENU_REACHED);
		}
		if (gameDirectory != null) {
			// Written every time the menu is reached, overwriting the previous snapshot, and kept
			// apart from the startup mod-inventory.json.
			CompletableFuture.runAsync(() -> ModInventoryFile.write(
					gameDirectory.resolve("config").resolve("crash_doctor").resolve("last-good-inventory.json"),
					Services.PLATFORM.installedMods()));
		}
	}

	public static void worldJoined() {
		if (tracker != null) {
			tracker.record(LaunchStateTracker.Phase.WORLD_JOINED);
		}
	}

	public static void cleanShutdown() {
		if (tracker != null) {
			tracker.record(LaunchStateTracker.Phase.CLEAN_SHUTDOWN);
		}
	}

	/** One-shot: the queued previous-session crash artifact, if any, handed to the title-screen prompt. */
	public static synchronized Optional<Path> consumePreviousCrashPrompt() {
		// Every call after the first returns empty, even when the first call found nothing queued.
		if (promptConsumed) {
			return Optional.empty();
		}
		promptConsumed = true;
		return Optional.ofNullable(pendingPreviousCrash);
	}

	/** Runs during JVM shutdown on the hook thread; only spawns a detached popup process. */
	private static void onJvmShutdown() {
		try {
			if (tracker == null || config == null || gameDirectory == null) {
				return;
			}
			// A session that recorded CLEAN_SHUTDOWN before the hook runs gets no popup.
			if (tracker.currentPhase() == LaunchStateTracker.Phase.CLEAN_SHUTDOWN) {
				return;
			}
			if (!config.crashPopup()) {
				return;
			}
			// Only a crash report modified at or after this launch qualifies. The latest log is
			// tried instead only when the session never got past client initialization.
			Optional<Path> report = LogDiscovery.newestCrashReport(gameDirectory)
					.filter(r -> lastModified(r) >= tracker.launchEpochMs());
			if (report.isEmpty() && startupFailed()) {
				report = LogDiscovery.latestLog(gameDirectory)
						.filter(r -> lastModified(r) >= tracker.launchEpochMs());
			}
			if (report.isEmpty()) {
				// No artifact from this session, so there is nothing to diagnose.
				return;
			}
			spawnPopup(report.get());
		} catch (Throwable ignored) {
			// Shutdown must never be made worse by the watchdog.
		}
	}

	/** True while the session has not yet progressed past client initialization. */
	private static boolean startupFailed() {
		LaunchStateTracker.Phase phase = tracker.currentPhase();
		return phase == LaunchStateTracker.Phase.LAUNCH_STARTED || phase == LaunchStateTracker.Phase.CLIENT_INIT;
	}

	private static void spawnPopup(Path crashReport) throws IOException {
		// Without the mod's own jar, the popup relies on the game JVM's java.class.path holding
		// the popup class.
		String classpath = ownJar != null ? ownJar.toString() : System.getProperty("java.class.path");
		// The popup runs in its own JVM with the game directory and report path as arguments and
		// its output discarded. start returns without waiting, so JVM shutdown continues.
		new ProcessBuilder(
				javaExecutable(),
				"-cp", classpath,
				"com.sellenex.crashdoctor.popup.CrashPopupApp",
				gameDirectory.toString(),
				crashReport.toString())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}

	/** The running JVM's launcher (javaw on Windows), falling back to {@code java} on the PATH. */
	private static String javaExecutable() {
		// Any os.name containing "win", matched case-insensitively, selects javaw.exe, the Windows
		// launcher that opens no console window.
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
		Path bin = Path.of(System.getProperty("java.home", ""), "bin", windows ? "javaw.exe" : "java");
		// If that file is absent, plain java is resolved through the PATH.
		return Files.isRegularFile(bin) ? bin.toString() : "java";
	}

	private static Path stateFile(Path gameDir) {
		return gameDir.resolve("config").resolve("crash_doctor").resolve("launch-state.json");
	}

	private static long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException e) {
			// Returning 0 makes an unreadable file fail every at-or-after-launch check, so it is
			// treated as older than the session.
			return 0L;
		}
	}
}
