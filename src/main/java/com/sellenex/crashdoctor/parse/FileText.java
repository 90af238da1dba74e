package com.sellenex.crashdoctor.parse;

import java.nio.file.Path;

/** A safely-read slice of text plus its source path. */
public record FileText(Path source, String text, boolean truncatedAtStart) {
    public String fileName() {
        // "unknown" when there is no path, or the path has no file name, such as a root.
        return source != null && source.getFileName() != null ? source.getFileName().toString() : "unknown";
    }
}
