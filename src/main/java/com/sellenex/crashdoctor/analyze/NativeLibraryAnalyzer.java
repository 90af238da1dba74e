/*
 * Reports a native library that failed to load, triggered by an UnsatisfiedLinkError line or an
 * architecture-mismatch message anywhere in the text. It pulls a .dll, .so or .dylib file name
 * from the error detail or the whole text, then chooses one explanation in priority order:
 * architecture mismatch, access denied, or a generic load failure. Every result is FATAL with
 * score 74; confidence is HIGH for the first two branches and MEDIUM for the generic one.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** {@code java.lang.UnsatisfiedLinkError} for a native library (usually part of LWJGL). */
public final class NativeLibraryAnalyzer implements CrashAnalyzer {

    /**
     * The colon is optional, so group 1 is whatever follows the exception name on that line and
     * may be empty.
     */
    private static final Pattern UNSATISFIED =
            Pattern.compile("java\\.lang\\.UnsatisfiedLinkError:?\\s*([^\\r\\n]*)");
    private static final Pattern ARCH_MISMATCH = Pattern.compile(
            "(?i)wrong ELF class|not a valid Win32 application|mach-o, but wrong architecture"
                    + "|Can't load (?:IA 32|AMD 64|AARCH64)-bit \\S+ on a (?:IA 32|AMD 64|AARCH64)-bit platform");
    private static final Pattern ACCESS_DENIED =
            Pattern.compile("(?i)access is denied|operation not permitted");
    /**
     * Matches names such as "lwjgl.dll" or "liblwjgl.so"; path separators are outside the
     * character class, so a full path yields only its file name.
     */
    private static final Pattern LIB_NAME = Pattern.compile("([\\w.-]+\\.(?:dll|so|dylib))");

    @Override
    public String id() {
        return "native-library";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        Matcher unsatisfied = UNSATISFIED.matcher(text);
        boolean archMismatch = ARCH_MISMATCH.matcher(text).find();
        // unsatisfied.find() runs here and must precede the group(1) call below; that call happens
        // only when archMismatch is false, which here means the find succeeded.
        if (!unsatisfied.find() && !archMismatch) {
            return List.of();
        }
        String detail = archMismatch ? "" : unsatisfied.group(1).strip();
        boolean accessDenied = ACCESS_DENIED.matcher(text).find();
        // The detail line is searched first; for an architecture mismatch or an empty detail the
        // whole text is searched, so the first library name anywhere wins. For example, "Can't
        // load library: /tmp/lwjgl/liblwjgl.so" gives "liblwjgl.so".
        Matcher libName = LIB_NAME.matcher(archMismatch || detail.isEmpty() ? text : detail);
        String library = libName.find() ? libName.group(1) : null;

        List<Evidence> evidence = new ArrayList<>();
        // No excerpt is attached when the detail is empty, as it always is for an architecture
        // mismatch.
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "A native library " + (library != null ? "('" + library + "') " : "") + "failed to load.", 5)
                .withExcerpt(detail.isEmpty() ? null : detail));

        String explanation;
        List<SuggestedFix> fixes = new ArrayList<>();
        Confidence confidence = Confidence.HIGH;
        // Architecture mismatch outranks access denied; the access-denied phrases are looked for
        // across the whole text, not only on the error line.
        if (archMismatch) {
            explanation = "A native library was built for a different CPU architecture than your Java runtime. "
                    + "This typically means 32-bit Java on a 64-bit system, or x86 Java on an ARM machine (such as Apple Silicon).";
            fixes.add(SuggestedFix.manual("Install a 64-bit Java build matching your CPU (on Apple Silicon, an ARM/aarch64 build) and point your launcher at it."));
            evidence.add(Evidence.of("The error message indicates an architecture mismatch.", 5));
        } else if (accessDenied) {
            explanation = "The game could not load a native library because access to the file was denied. "
                    + "On Windows this is very often an antivirus quarantining the freshly extracted natives, or a permissions problem in the game folder.";
            fixes.add(SuggestedFix.manual("Add your Minecraft folder to the antivirus exclusion list, then let the launcher re-download/repair the installation."));
            fixes.add(SuggestedFix.manual("Make sure the game folder is not read-only and not inside a cloud-synced directory that locks files."));
        } else {
            explanation = "A native library needed by the game (usually part of LWJGL, the library Minecraft uses for graphics and input) "
                    + "failed to load. Corrupt downloads and antivirus interference are the usual causes.";
            fixes.add(SuggestedFix.manual("Use your launcher's repair/reinstall option to re-download the game libraries and natives."));
            // Only the generic branch lowers confidence, since nothing in the text singles out the
            // cause.
            confidence = Confidence.MEDIUM;
        }

        // The id ends in "unknown" when no library file name was found.
        DiagnosisResult result = new DiagnosisResult(
                "native-library/" + (library != null ? library : "unknown"),
                DiagnosisCategory.NATIVE_LIBRARY,
                Severity.FATAL,
                confidence,
                "A native library failed to load" + (library != null ? " (" + library + ")" : ""),
                explanation,
                evidence,
                fixes,
                List.of(),
                List.of(context.sourceFileName()),
                false,
                false);
        return List.of(new DiagnosisCandidate(result, 74));
    }
}
