/*
 * Loads, holds and saves five boolean preferences in config/crash_doctor/crash-doctor.properties
 * under the game directory. An instance does not change after construction: with returns a new
 * copy, so callers must keep the returned object. load writes defaults to disk when the file is
 * missing, or when Properties cannot read it, after moving the unreadable file aside. Otherwise
 * each key is parsed on its own, and a bad value falls back to that key's default. save writes
 * every key and ignores IO failures.
 */
package com.sellenex.crashdoctor.watchdog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/** User preferences stored as a properties file under the game's config folder. */
public final class CrashDoctorConfig {

	private static final String FILE_NAME = "crash-doctor.properties";

	/**
	 * Each constant pairs the property name used in the file with the value used when the file
	 * lacks it or holds an unrecognised value. A new constant is written to the file on the next
	 * save.
	 */
	public enum Key {
		CRASH_POPUP("crash-popup", true),
		AUTO_ANALYZE("auto-analyze-previous-crash", true),
		PRIVACY_REDACTION("privacy-redaction", true),
		SAVE_HISTORY("save-history", true),
		SHOW_LOW_CONFIDENCE("show-low-confidence", false);

		final String propertyKey;
		final boolean defaultValue;

		Key(String propertyKey, boolean defaultValue) {
			this.propertyKey = propertyKey;
			this.defaultValue = defaultValue;
		}

		/** Translation key of the settings toggle for this preference. */
		public String translationKey() {
			// Derived from the constant name, not the property key: SHOW_LOW_CONFIDENCE gives
			// settings.crash_doctor.show_low_confidence, so renaming a constant changes its
			// translation key.
			return "settings.crash_doctor." + this.name().toLowerCase(Locale.ROOT);
		}
	}

	private final Map<Key, Boolean> values;

	private CrashDoctorConfig(Map<Key, Boolean> values) {
		// Copies the map so later changes to the caller's map do not reach this instance.
		this.values = new LinkedHashMap<>(values);
	}

	public boolean get(Key key) {
		return this.values.getOrDefault(key, key.defaultValue);
	}

	public boolean crashPopup() { return get(Key.CRASH_POPUP); }

	public boolean autoAnalyzePreviousCrash() { return get(Key.AUTO_ANALYZE); }

	public boolean privacyRedaction() { return get(Key.PRIVACY_REDACTION); }

	public boolean saveHistory() { return get(Key.SAVE_HISTORY); }

	public boolean showLowConfidence() { return get(Key.SHOW_LOW_CONFIDENCE); }

	/**
	 * Copy-on-write: cfg.with(CRASH_POPUP, false) returns a new config while cfg.crashPopup()
	 * stays true, and nothing reaches disk until save is called.
	 */
	public CrashDoctorConfig with(Key key, boolean value) {
		Map<Key, Boolean> copy = new LinkedHashMap<>(this.values);
		copy.put(key, value);
		return new CrashDoctorConfig(copy);
	}

	public static CrashDoctorConfig defaults() {
		Map<Key, Boolean> values = new LinkedHashMap<>();
		for (Key key : Key.values()) {
			values.put(key, key.defaultValue);
		}
		return new CrashDoctorConfig(values);
	}

	public static CrashDoctorConfig load(Path gameDirectory) {
		Path file = configFile(gameDirectory);
		// A missing file is treated as a first run, and defaults are written so the user has a
		// file to edit.
		if (!Files.isRegularFile(file)) {
			CrashDoctorConfig defaults = defaults();
			defaults.save(gameDirectory);
			return defaults;
		}
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		} catch (IOException | IllegalArgumentException e) {
			backupCorrupt(file);
			CrashDoctorConfig defaults = defaults();
			defaults.save(gameDirectory);
			return defaults;
		}
		Map<Key, Boolean> values = new LinkedHashMap<>();
		for (Key key : Key.values()) {
			// Keys are parsed one by one, so crash-popup=maybe resets only that key. Property
			// names not in Key are ignored and dropped on the next save.
			values.put(key, parseBoolean(properties.getProperty(key.propertyKey), key.defaultValue));
		}
		return new CrashDoctorConfig(values);
	}

	public void save(Path gameDirectory) {
		Path file = configFile(gameDirectory);
		Properties properties = new Properties();
		for (Key key : Key.values()) {
			properties.setProperty(key.propertyKey, Boolean.toString(get(key)));
		}
		try {
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				// The text block becomes the file's header comment, with each of its lines
				// prefixed by # by Properties.store.
				properties.store(out, """
						Crash Doctor settings
						crash-popup: show a desktop window with the diagnosis right after a crash
						auto-analyze-previous-crash: offer a diagnosis at the title screen after an abnormal exit
						privacy-redaction: remove usernames/paths/tokens from exported reports
						save-history: keep a small local list of past diagnoses
						show-low-confidence: include low-confidence guesses in results""");
			}
		} catch (IOException ignored) {
			// Configuration is best-effort; losing a write must never break the game.
		}
	}

	private static Path configFile(Path gameDirectory) {
		return gameDirectory.resolve("config").resolve("crash_doctor").resolve(FILE_NAME);
	}

	private static boolean parseBoolean(String value, boolean fallback) {
		if (value == null) {
			return fallback;
		}
		// Case and surrounding whitespace are ignored: " YES " gives true, "0" gives false, and
		// anything else, such as "on", gives the fallback.
		return switch (value.strip().toLowerCase(Locale.ROOT)) {
			case "true", "yes", "1" -> true;
			case "false", "no", "0" -> false;
			default -> fallback;
		};
	}

	private static void backupCorrupt(Path file) {
		try {
			// REPLACE_EXISTING keeps only the latest corrupt copy, overwriting any older
			// .corrupt.bak.
			Files.move(file, file.resolveSibling(FILE_NAME + ".corrupt.bak"),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ignored) {
			// If the backup fails we still overwrite with defaults.
		}
	}
}
