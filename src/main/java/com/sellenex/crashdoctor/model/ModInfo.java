package com.sellenex.crashdoctor.model;

import java.nio.file.Path;

/** An installed mod. {@code jarPath} may be null. */
public record ModInfo(String id, String displayName, String version, Path jarPath) {
}
