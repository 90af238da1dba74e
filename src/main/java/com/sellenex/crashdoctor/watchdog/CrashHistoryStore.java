/*
 * Keeps a history of diagnoses in config/crash_doctor/history.json as one JSON object per line,
 * oldest first on disk. read parses each line with a regex and skips lines that lack a file or
 * title. It returns the entries newest first, or an empty list if reading or parsing throws.
 * append rereads the file, skips a repeat of the newest entry, trims to MAX_ENTRIES and rewrites
 * the whole file. append and clear are synchronized on the instance; read is not.
 */
package com.sellenex.crashdoctor.watchdog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small local diagnosis history kept as JSON Lines. */
public final class CrashHistoryStore {

	/**
	 * Enforced by append, which drops the oldest lines first.
	 */
	public static final int MAX_ENTRIES = 50;

	public record Entry(
			long epochMs,
			String analyzedFile,
			String title,
			String category,
			String confidence,
			String suspectModId
	) {
	}

	/**
	 * Finds a key/value pair anywhere in a line: group 1 is the key, group 2 a quoted body with
	 * its escapes still in place, group 3 an unsigned integer. Field order does not matter. The
	 * JSON key file maps to analyzedFile and suspect maps to suspectModId.
	 */
	private static final Pattern FIELD =
			Pattern.compile("\"(epochMs|file|title|category|confidence|suspect)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(\\d+))");

	private final Path file;

	public CrashHistoryStore(Path gameDirectory) {
		this.file = gameDirectory.resolve("config").resolve("crash_doctor").resolve("history.json");
	}

	/** Newest entry first. */
	public List<Entry> read() {
		List<Entry> entries = new ArrayList<>();
		if (!Files.isRegularFile(this.file)) {
			return entries;
		}
		try {
			for (String line : Files.readAllLines(this.file, StandardCharsets.UTF_8)) {
				Entry entry = parse(line);
				if (entry != null) {
					entries.add(entry);
				}
			}
		} catch (IOException | RuntimeException e) {
			return new ArrayList<>();
		}
		// The file is stored oldest first, so reversing gives newest first.
		Collections.reverse(entries);
		return entries;
	}

	/** Appends an entry unless it matches the newest entry's file and title, keeping the newest {@link #MAX_ENTRIES}. */
	public synchronized void append(Entry entry) {
		List<Entry> existing = read();
		// Compares only against the newest entry: A, B, A appends all three, while A, A skips the
		// second A.
		if (!existing.isEmpty() && existing.get(0).analyzedFile().equals(entry.analyzedFile())
				&& existing.get(0).title().equals(entry.title())) {
			return;
		}
		// Restores file order so the new entry goes last and removing index 0 drops the oldest.
		// With 50 stored, adding one removes the oldest and leaves 50.
		Collections.reverse(existing);
		existing.add(entry);
		while (existing.size() > MAX_ENTRIES) {
			existing.remove(0);
		}
		StringBuilder sb = new StringBuilder();
		for (Entry e : existing) {
			sb.append(serialize(e)).append('\n');
		}
		try {
			Files.createDirectories(this.file.getParent());
			// The whole file is rewritten from the parsed entries, so lines that read skipped are
			// not carried over.
			Files.writeString(this.file, sb.toString(), StandardCharsets.UTF_8);
		} catch (IOException ignored) {
			// History is best-effort.
		}
	}

	public synchronized void clear() {
		try {
			Files.deleteIfExists(this.file);
		} catch (IOException ignored) {
		}
	}

	private static String serialize(Entry e) {
		// A null suspect is stored as an empty string, which parse turns back into null. The other
		// fields go through escape and must not be null.
		return "{\"epochMs\":" + e.epochMs()
				+ ",\"file\":\"" + escape(e.analyzedFile()) + "\""
				+ ",\"title\":\"" + escape(e.title()) + "\""
				+ ",\"category\":\"" + escape(e.category()) + "\""
				+ ",\"confidence\":\"" + escape(e.confidence()) + "\""
				+ ",\"suspect\":\"" + escape(e.suspectModId() == null ? "" : e.suspectModId()) + "\"}";
	}

	private static Entry parse(String line) {
		long epochMs = 0;
		String file = null;
		String title = null;
		String category = "";
		String confidence = "";
		String suspect = "";
		Matcher m = FIELD.matcher(line);
		while (m.find()) {
			// A quoted value is unescaped; a bare number is used as it is.
			String value = m.group(2) != null ? unescape(m.group(2)) : m.group(3);
			switch (m.group(1)) {
				// Digits too long for a long, or an epochMs given as a non-numeric string, become
				// 0.
				case "epochMs" -> epochMs = parseLong(value);
				case "file" -> file = value;
				case "title" -> title = value;
				case "category" -> category = value;
				case "confidence" -> confidence = value;
				case "suspect" -> suspect = value;
				default -> {
				}
			}
		}
		// Without both file and title the line counts as unreadable and read drops it.
		if (file == null || title == null) {
			return null;
		}
		return new Entry(epochMs, file, title, category, confidence, suspect.isEmpty() ? null : suspect);
	}

	private static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static String escape(String value) {
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again: a"b becomes a\"b, not a\\"b. Other control characters, such as tabs, are
		// written raw.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String unescape(String value) {
		// Each escape is read once, left to right, so an escaped backslash before an n stays a backslash.
		return Pattern.compile("\\\\(.)").matcher(value).replaceAll(m -> m.group(1).equals("n") ? "\n"
				: m.group(1).equals("r") ? "\r" : Matcher.quoteReplacement(m.group(1)));
	}
}
