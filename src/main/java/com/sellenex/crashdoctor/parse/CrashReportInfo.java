package com.sellenex.crashdoctor.parse;

import java.util.Map;

/**
 * Structured pieces of a Minecraft crash report. `exceptionText` is the block after `Description:`
 * suitable for the throwable parser; for a non-crash-report input it is the whole input so plain stack
 * traces keep working. `systemDetails` maps the System Details section's "Key: value" lines.
 */
public record CrashReportInfo(String description, String time, String exceptionText,
                              Map<String, String> systemDetails) {
}
