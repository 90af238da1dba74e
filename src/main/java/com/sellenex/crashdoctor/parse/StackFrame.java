package com.sellenex.crashdoctor.parse;

/**
 * One frame from a JVM/Mojang-mapped or Intermediary stack trace. Obfuscated (Intermediary
 * {@code class_N}/{@code method_N}) names are preserved verbatim.
 *
 * @param className  dotted class name as written, e.g. {@code net.minecraft.client.Minecraft}
 * @param methodName method name as written
 * @param fileName   source file name, or {@code null} when absent ({@code Unknown Source}, {@code Native Method})
 * @param lineNumber 1-based line, or {@code -1} when absent or native
 * @param jarHint    the bracketed source hint after the frame, or {@code null}
 * @param raw        the original `at ...` line, stripped
 */
public record StackFrame(String className, String methodName, String fileName, int lineNumber,
                         String jarHint, String raw) {

    /**
     * For example, "a.b.C$D" gives "a.b". A class without a dot, or with only a leading dot, gives
     * "".
     */
    public String packageName() {
        int lastDot = className.lastIndexOf('.');
        return lastDot > 0 ? className.substring(0, lastDot) : "";
    }
}
