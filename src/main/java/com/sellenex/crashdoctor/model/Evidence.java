package com.sellenex.crashdoctor.model;

/**
 * A single piece of evidence supporting a diagnosis. Line numbers are -1 when the evidence is
 * not tied to a file.
 */
public record Evidence(
        String sourceFile,
        int lineStart,
        int lineEnd,
        String message,
        String relatedModId,
        int weight,
        String excerpt
) {
    /**
     * Evidence not tied to a file, with both lines -1 and no mod or excerpt.
     */
    public static Evidence of(String message, int weight) {
        return new Evidence(null, -1, -1, message, null, weight, null);
    }

    public static Evidence inFile(String sourceFile, int lineStart, int lineEnd, String message, int weight) {
        return new Evidence(sourceFile, lineStart, lineEnd, message, null, weight, null);
    }

    /**
     * Each wither returns a new Evidence and keeps every other field, so shared instances are
     * never changed.
     */
    public Evidence withMod(String modId) {
        return new Evidence(sourceFile, lineStart, lineEnd, message, modId, weight, excerpt);
    }

    public Evidence withExcerpt(String text) {
        return new Evidence(sourceFile, lineStart, lineEnd, message, relatedModId, weight, text);
    }
}
