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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses graphics failures, which are conspicuous because they can occur <em>before any
 * mod runs</em>. A rendering failure is therefore a strong signal that the installed mods are
 * <strong>not</strong> the primary cause — the graphics driver, the OpenGL setup, or an
 * incompatible shader is.
 *
 * <p>Three failure families are recognised:</p>
 * <ul>
 *   <li><strong>Driver / OpenGL initialization</strong> — the game cannot even create a rendering
 *       context. Almost never a mod problem.</li>
 *   <li><strong>Shader compilation</strong> — a shader failed to compile. A shaderpack/GPU/driver
 *       mismatch, possibly involving an installed shader loader.</li>
 *   <li><strong>Rendering-mod error</strong> — a generic OpenGL error while a renderer or shader
 *       mod is installed. Attributed to a renderer mod, but with the weakest confidence because a
 *       driver problem produces the same symptom.</li>
 * </ul>
 */
public final class GraphicsAnalyzer implements CrashAnalyzer {

    /**
     * Any one of these phrasings counts as a context-creation failure. The GLFW alternative
     * accepts codes ending in 2 or 3 and runs to the end of the line, so the quoted evidence
     * carries the whole message.
     */
    private static final Pattern DRIVER_NO_GL = Pattern.compile(
            "(?i)WGL: The driver does not appear to support OpenGL"
                    + "|Pixel format not accelerated"
                    + "|GLFW error 6554[23][^\\r\\n]*"
                    + "|Failed to create (?:the )?GLFW window"
                    + "|Could not create the OpenGL context");

    // Shader compile failures. Deliberately narrow: require the words "shader" with a compile-ish
    // verb. A bare OpenGL error code alone is not enough to call this a shader problem.
    private static final Pattern SHADER_FAIL = Pattern.compile(
            "(?i)Failed to compile [^\\r\\n]*shader"
                    + "|Shader compilation (?:error|failed)"
                    + "|error compiling [^\\r\\n]*shader"
                    + "|Invalid shaders?\\b");

    /**
     * Unlike the two patterns above this one has no (?i), so matching is case-sensitive; only
     * "OpenGL Error" or "OpenGL error" match the first alternative.
     */
    private static final Pattern GL_ERROR = Pattern.compile(
            "OpenGL [Ee]rror|GL_INVALID_\\w+|GL error");

    /**
     * Every shader loader also appears in RENDER_MODS. List order fixes the order of evidence,
     * fixes and the joined mod names in the user-facing text.
     */
    private static final List<String> SHADER_LOADERS = List.of("iris", "oculus", "optifine", "optifabric");
    private static final List<String> RENDER_MODS = List.of(
            "sodium", "embeddium", "rubidium", "iris", "oculus", "optifine", "optifabric");

    @Override
    public String id() {
        return "graphics";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        // The first match of each pattern is the only one used; later occurrences in the same text
        // are ignored.
        String text = context.analysisText();

        // One graphics diagnosis per report is plenty; check in order of how little the finding
        // implicates the mods.
        Matcher driver = DRIVER_NO_GL.matcher(text);
        // The driver check runs first. When it matches, shader and GL-error text elsewhere in the
        // report is never examined, so only one graphics candidate is ever returned.
        if (driver.find()) {
            return List.of(driverFailure(context, driver.group()));
        }
        Matcher shader = SHADER_FAIL.matcher(text);
        if (shader.find()) {
            return List.of(shaderFailure(context, shader.group()));
        }
        Matcher glError = GL_ERROR.matcher(text);
        // A bare OpenGL error with no renderer or shader mod installed yields no diagnosis at all.
        // Nothing then links the symptom to a mod, and a driver explanation was not proven.
        if (glError.find()) {
            List<String> installedRenderMods = installed(context, RENDER_MODS);
            if (!installedRenderMods.isEmpty()) {
                return List.of(renderModError(context, glError.group(), installedRenderMods));
            }
        }
        return List.of();
    }

    // ------------------------------------------------------------------

    private DiagnosisCandidate driverFailure(AnalysisContext context, String signal) {
        DiagnosisResult result = new DiagnosisResult(
                "graphics/driver-init",
                DiagnosisCategory.GRAPHICS,
                Severity.FATAL,
                Confidence.HIGH,
                "Your graphics driver could not start OpenGL",
                "The game could not create its rendering window. This happens before any mod runs, "
                        + "so mods are almost certainly not the cause — the usual culprits are an "
                        + "outdated or broken graphics driver, remote-desktop sessions, or a laptop "
                        + "using its power-saving GPU instead of the dedicated one.",
                List.of(Evidence.inFile(context.sourceFileName(), -1, -1,
                        "The graphics system reported: \"" + signal.strip() + "\".", 5)),
                List.of(
                        new SuggestedFix(FixType.UPDATE_DRIVERS,
                                "Update your graphics driver from the GPU vendor's website "
                                        + "(NVIDIA, AMD, or Intel), then restart the computer.", null, null),
                        SuggestedFix.manual("On a laptop, force the dedicated GPU for Minecraft in "
                                + "the vendor control panel or Windows graphics settings.")),
                List.of(),
                List.of(context.sourceFileName()),
                false, false);
        // The three graphics outcomes score 82, 70 and 55, in the same order in which they are
        // checked in analyze.
        return new DiagnosisCandidate(result, 82);
    }

    /**
     * Installed loaders only add evidence, update fixes and mod attribution. The
     * disable-shaderpack fix is always offered, even with no loader installed.
     */
    private DiagnosisCandidate shaderFailure(AnalysisContext context, String signal) {
        // An empty result lowers confidence to MEDIUM and leaves the result with no attributed
        // mods.
        List<String> loaders = installed(context, SHADER_LOADERS);
        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "A shader failed to compile: \"" + signal.strip() + "\".", 5));
        for (String loader : loaders) {
            evidence.add(Evidence.of("The shader loader '" + loader + "' is installed.", 2).withMod(loader));
        }

        List<SuggestedFix> fixes = new ArrayList<>();
        fixes.add(SuggestedFix.manual("Disable the current shaderpack (or switch to 'internal' "
                + "shaders) and retry."));
        for (String loader : loaders) {
            fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                    "Update '" + loader + "' and the shaderpack to their newest versions.", loader, null));
        }

        DiagnosisResult result = new DiagnosisResult(
                "graphics/shader-compile",
                DiagnosisCategory.GRAPHICS,
                Severity.ERROR,
                loaders.isEmpty() ? Confidence.MEDIUM : Confidence.HIGH,
                "A shader failed to compile",
                "A shader could not be compiled by your graphics driver. This is usually an "
                        + "incompatibility between the shaderpack and your GPU, driver, or shader "
                        + "loader version — not a broken game installation.",
                evidence,
                fixes,
                loaders,
                List.of(context.sourceFileName()),
                false, false);
        return new DiagnosisCandidate(result, 70);
    }

    /**
     * The mods list is never empty here because analyze only calls this after checking it. Each
     * entry becomes evidence and is named in the explanation and the test-without fix.
     */
    private DiagnosisCandidate renderModError(AnalysisContext context, String signal, List<String> mods) {
        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "A rendering error was reported: \"" + signal.strip() + "\".", 3));
        for (String mod : mods) {
            evidence.add(Evidence.of("The rendering mod '" + mod + "' is installed.", 2).withMod(mod));
        }

        DiagnosisResult result = new DiagnosisResult(
                "graphics/render-error",
                DiagnosisCategory.GRAPHICS,
                Severity.ERROR,
                Confidence.MEDIUM,
                "A rendering error occurred with graphics mods installed",
                "The game hit a rendering error while performance or shader mods ("
                        + String.join(", ", mods)
                        + ") were installed. These mods replace large parts of the renderer, so they "
                        + "are the most likely — but not certain — cause. A driver problem can produce "
                        + "the same symptoms.",
                evidence,
                List.of(
                        SuggestedFix.manual("Test once without " + String.join(" and ", mods)
                                + " to confirm whether a rendering mod is responsible."),
                        new SuggestedFix(FixType.UPDATE_DRIVERS,
                                "If it still crashes without them, update your graphics driver.", null, null)),
                mods,
                List.of(context.sourceFileName()),
                false, false);
        return new DiagnosisCandidate(result, 55);
    }

    /** Returns the subset of {@code ids} that are actually installed in this instance. */
    private static List<String> installed(AnalysisContext context, List<String> ids) {
        // The order of ids is kept, so callers see mods in the order of the constant lists.
        return ids.stream().filter(id -> context.mod(id).isPresent()).toList();
    }
}
