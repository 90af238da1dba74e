/*
 * Recognizes a JVM fatal-error log by its header sentence and turns it into at most one diagnosis.
 * It extracts the problematic frame and the first signal name, then picks one of three
 * explanations in order: a frame naming a known GPU driver library, otherwise a frame mentioning
 * LWJGL, otherwise a generic native crash in the JVM. Every result is FATAL and names the source
 * file; the GPU branch gets HIGH confidence and score 85, the other two MEDIUM and 70.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses hard JVM/native crashes — {@code hs_err_pid*.log} files, which have no vanilla
 * "crash report" at all. The defining feature of these files is the "problematic frame" line
 * naming the native code that faulted.
 */
public final class NativeCrashAnalyzer implements CrashAnalyzer {

    private static final Pattern HS_ERR_MARKER =
            Pattern.compile("A fatal error has been detected by the Java Runtime Environment");
    /**
     * The frame sits on the comment line after "# Problematic frame:"; \R accepts any line break,
     * and group 1 takes the rest of that next line after its leading "#".
     */
    private static final Pattern PROBLEMATIC_FRAME =
            Pattern.compile("# Problematic frame:\\s*\\R#\\s*(.+)");
    /**
     * The earliest of these names in the text wins, not the first alternative listed; with none,
     * the message falls back to "a native fault".
     */
    private static final Pattern SIGNAL =
            Pattern.compile("(EXCEPTION_ACCESS_VIOLATION|SIGSEGV|SIGBUS|SIGILL|EXCEPTION_STACK_OVERFLOW)");

    /** Frame/library substrings that point at the GPU driver rather than anything in the game. */
    private static final List<String> GPU_LIBRARIES = List.of(
            "ig9icd", "ig11icd", "igxelpicd", "igdgmm",          // Intel
            "nvoglv", "nvwgf2", "nvcuda", "libnvidia",           // NVIDIA
            "atio6axx", "atioglxx", "amdxc", "amdvlk",           // AMD
            "libgl", "opengl32", "metal", "agxmetal");           // generic GL / Apple

    @Override
    public String id() {
        return "native-crash";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        // Without the header sentence the text is not treated as a fatal-error log, so even a
        // SIGSEGV elsewhere produces nothing here.
        if (!HS_ERR_MARKER.matcher(text).find()) {
            return List.of();
        }
        Matcher frameMatcher = PROBLEMATIC_FRAME.matcher(text);
        // When there is no frame line, frame stays null: no frame evidence is added, neither the
        // GPU nor the LWJGL branch can apply, and the result id ends in "unknown".
        String frame = frameMatcher.find() ? frameMatcher.group(1).strip() : null;
        Matcher signalMatcher = SIGNAL.matcher(text);
        String signal = signalMatcher.find() ? signalMatcher.group(1) : "a native fault";

        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "The Java runtime itself crashed (" + signal + "), below the level where Minecraft could write a normal crash report.", 5));
        if (frame != null) {
            evidence.add(Evidence.of("Problematic frame: " + frame, 5).withExcerpt(frame));
        }

        // The GPU test runs before the LWJGL one, so a frame naming both a driver library and
        // lwjgl is diagnosed as a graphics-driver crash.
        boolean gpu = frame != null && isGpuLibrary(frame);
        boolean lwjgl = frame != null && frame.toLowerCase(Locale.ROOT).contains("lwjgl");

        DiagnosisCategory category;
        Confidence confidence;
        String title;
        String explanation;
        List<SuggestedFix> fixes = new ArrayList<>();
        if (gpu) {
            category = DiagnosisCategory.GRAPHICS;
            confidence = Confidence.HIGH;
            title = "Your graphics driver crashed the game";
            explanation = "The crash happened inside your graphics driver's own code (" + frame + "), "
                    + "not in Minecraft or a mod's Java code. Driver bugs, overlays, and aggressive shader settings are the usual causes.";
            fixes.add(new SuggestedFix(FixType.UPDATE_DRIVERS,
                    "Update your graphics driver from the GPU vendor's website, then restart.", null, null));
            fixes.add(SuggestedFix.manual("If you use shaders, test once without a shaderpack."));
        } else if (lwjgl) {
            category = DiagnosisCategory.NATIVE_LIBRARY;
            confidence = Confidence.MEDIUM;
            title = "The game's native graphics/input library crashed";
            explanation = "The crash happened inside LWJGL's native code (" + frame + "). This usually traces back to "
                    + "the graphics driver or corrupted natives rather than a mod.";
            fixes.add(SuggestedFix.manual("Use your launcher's repair option to re-download the game's libraries."));
            fixes.add(new SuggestedFix(FixType.UPDATE_DRIVERS,
                    "Update your graphics driver as well — LWJGL crashes are often driver crashes.", null, null));
        } else {
            category = DiagnosisCategory.NATIVE_LIBRARY;
            confidence = Confidence.MEDIUM;
            title = "The Java runtime crashed in native code";
            explanation = "The JVM itself crashed" + (frame != null ? " inside " + frame : "") + ". Mods with native "
                    + "components, out-of-date Java, and hardware/driver problems are the usual suspects; the evidence "
                    + "does not single out one mod.";
            fixes.add(SuggestedFix.manual("Update Java to the newest build of your current major version."));
            fixes.add(SuggestedFix.manual("If this repeats, run the mod bisect tool to find a responsible mod."));
        }

        // The id embeds the raw frame text, so crashes at different offsets in the same library
        // get different ids.
        DiagnosisResult result = new DiagnosisResult(
                "native-crash/" + (frame != null ? frame : "unknown"),
                category,
                Severity.FATAL,
                confidence,
                title,
                explanation,
                evidence,
                fixes,
                List.of(),
                List.of(context.sourceFileName()),
                false,
                false);
        // Graphics-driver crashes score 85, all other native crashes 70.
        return List.of(new DiagnosisCandidate(result, gpu ? 85 : 70));
    }

    /**
     * Plain substring match on the lowercased frame, so short entries like "metal" or "libgl"
     * match anywhere in it; the GLFW and GLib library names are dropped first, so "libgl" does not
     * catch them.
     */
    private static boolean isGpuLibrary(String frame) {
        // For example, the frame "C  [libglfw.so+0x1234]" lowercases and becomes "c
        // [.so+0x1234]", which matches no entry, so it falls through to the generic native-crash
        // branch.
        String lower = frame.toLowerCase(Locale.ROOT).replaceAll("libgl(fw|ib)", "");
        return GPU_LIBRARIES.stream().anyMatch(lower::contains);
    }
}
