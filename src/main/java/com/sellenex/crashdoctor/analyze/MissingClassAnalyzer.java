/*
 * Finds the first NoClassDefFoundError or ClassNotFoundException in the parsed exception chains
 * that names a usable class, then turns it into one diagnosis candidate. analyze walks chains and
 * nodes to pick that node, and diagnose takes it from there. diagnose first works out which
 * installed mod's stack frames referenced the class. It then tries, in a fixed order, the
 * ownership index's providers of the class, a mod id found as a package segment, and the class
 * origin. Each case sets the category, confidence, explanation, suspects and fixes that go into a
 * single DiagnosisResult.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.ownership.ClassOrigin;
import com.sellenex.crashdoctor.ownership.ClassOriginClassifier;
import com.sellenex.crashdoctor.parse.ExceptionChain;
import com.sellenex.crashdoctor.parse.ExceptionChainParser;
import com.sellenex.crashdoctor.parse.ParsedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Diagnoses NoClassDefFoundError / ClassNotFoundException crashes, both direct
 * and wrapped inside other exceptions of the chain.
 *
 * The missing class is attributed in this order:
 *   - An installed mod owns the class's package but lacks the class
 *     → version mismatch.
 *   - An installed mod id appears as a segment of the missing package
 *     → likely version mismatch.
 *   - The class is a Minecraft class → wrong Minecraft version.
 *   - The class is a Java runtime class → wrong Java version.
 *   - Otherwise → missing library or mod dependency.
 */
public final class MissingClassAnalyzer implements CrashAnalyzer {
    /**
     * Names are matched exactly against node.exceptionClass(), so they must be fully qualified; a
     * subclass or a differently named error does not trigger this analyzer.
     */
    private static final Set<String> MISSING_CLASS_EXCEPTIONS = Set.of(
            "java.lang.NoClassDefFoundError",
            "java.lang.ClassNotFoundException"
    );

    @Override
    public String id() {
        return "missing-class";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        // Chains are examined in parse order, and the first chain with a usable match returns
        // immediately, so any later chain in the text is never diagnosed.
        List<ExceptionChain> chains = ExceptionChainParser.parse(context.analysisText());

        for (ExceptionChain chain : chains) {
            // Prefer the deepest matching node: the root cause is usually the
            // innermost NoClassDefFoundError of the chain.
            List<ParsedException> nodes = chain.allNodes();
            // Walks each chain's nodes from the last index back to the first, so the last matching
            // node in allNodes() order wins over earlier ones.
            for (int i = nodes.size() - 1; i >= 0; i--) {
                ParsedException node = nodes.get(i);
                if (!MISSING_CLASS_EXCEPTIONS.contains(node.exceptionClass())) {
                    continue;
                }
                // A matching node whose message yields no class name, such as a "Could not
                // initialize class" message, is skipped, and the search goes on with earlier nodes
                // and then later chains.
                Optional<String> missing = extractMissingClass(node.message());
                if (missing.isPresent()) {
                    return diagnose(context, chain, node, missing.get());
                }
            }
        }
        // With no match anywhere the analyzer contributes no candidate at all rather than a
        // low-confidence guess.
        return List.of();
    }

    /**
     * Builds exactly one candidate. The referencing mod is derived from the frames of the whole
     * chain, and the five-way branch below picks the category. Confidence is HIGH only when a
     * referencing mod was found and the case allows it.
     */
    private List<DiagnosisCandidate> diagnose(
            AnalysisContext context, ExceptionChain chain, ParsedException node, String missingClass) {
        List<Evidence> evidence = new ArrayList<>();
        // The exception header line is used as both start and end of the evidence range, pointing
        // the reader at the one line that names the missing class.
        evidence.add(Evidence.inFile(
                context.sourceFileName(),
                node.headerLine(),
                node.headerLine(),
                node.simpleClassName() + " reported that the class " + missingClass + " does not exist at runtime.",
                3));

        // The mod that owns the code which *requested* the class gives context.
        List<FrameAttribution.ModHit> hits = new ArrayList<>(FrameAttribution.modFrames(node.frames(), context.ownership()));
        for (ParsedException link : chain.allNodes()) {
            if (link != node) {
                hits.addAll(FrameAttribution.modFrames(link.frames(), context.ownership()));
            }
        }
        // Frames from this tool's own mod id are dropped so it is never reported as the code that
        // requested the class.
        hits.removeIf(hit -> hit.modId().equals(Constants.MOD_ID));
        String referencingId = hits.isEmpty() ? null : hits.get(0).modId();
        // When the mod id has no ModInfo in the context, the raw id doubles as the display name.
        String referencingName = referencingId == null
                ? null
                : context.mod(referencingId).map(ModInfo::displayName).orElse(referencingId);
        if (referencingId != null) {
            // Line numbers -1, -1 mark evidence without a location in the file.
            evidence.add(Evidence.inFile(
                    context.sourceFileName(), -1, -1,
                    "The failing code that referenced it belongs to '" + referencingId + "' ("
                            + hits.get(0).frame().className() + ").", 2)
                    .withMod(referencingId));
        }

        // Who actually provides the missing class?
        Set<String> providers = context.ownership() == null
                ? Set.of() : context.ownership().ownersOfClass(missingClass);
        // The tool's own mod id is removed from providers too, so it can never become the Case 1
        // provider.
        providers = providers.stream().filter(id -> !id.equals(Constants.MOD_ID)).collect(Collectors.toSet());
        // Computed up front but only consulted when the ownership index reports no provider for
        // the class.
        Optional<ModInfo> segmentProvider = providerBySegment(context, missingClass);
        // No ownership index is passed here, unlike the mixin analyzer's call.
        ClassOrigin missingOrigin = ClassOriginClassifier.classify(missingClass, null);

        List<SuggestedFix> fixes = new ArrayList<>();
        List<String> suspects = new ArrayList<>();
        // The referencing mod is always the first suspect; the case branches append the provider
        // after it where one exists.
        if (referencingId != null) {
            suspects.add(referencingId);
        }
        DiagnosisCategory category;
        Confidence confidence;
        String explanation;

        // Branch order sets precedence: ownership data beats the package-segment guess, and both
        // beat the origin checks. A class in a Minecraft package that the ownership index
        // attributes to a mod is therefore reported as a version conflict, not a wrong game
        // version.
        if (!providers.isEmpty()) {
            // Case 1: a present mod owns the package but lacks the class.
            String providerId = providers.iterator().next();
            String providerName = context.mod(providerId).map(ModInfo::displayName).orElse(providerId);
            String providerVersion = context.mod(providerId).map(ModInfo::version).orElse("unknown");
            category = DiagnosisCategory.VERSION_CONFLICT;
            // Cases 1, 2 and 3 use the same rule, HIGH with a known referencing mod and MEDIUM
            // otherwise; Case 1b and the Java case are fixed at MEDIUM.
            confidence = referencingId != null ? Confidence.HIGH : Confidence.MEDIUM;
            explanation = (referencingName != null ? referencingName : "A mod") + " tried to use "
                    + missingClass + ", which should come from " + providerName + " — but the installed version ("
                    + providerVersion + ") does not contain it. This is typically an incompatible version pairing between the two mods.";
            evidence.add(Evidence.of(providerName + " is installed (version " + providerVersion
                    + ") and owns the package of the missing class, but not the class itself.", 3)
                    .withMod(providerId));
            suspects.add(providerId);
            fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                    "Update " + providerName + " to a version that provides this API.", providerId, null));
            // The downgrade alternative needs a known mod to downgrade, so with no referencing mod
            // only the update fix is offered.
            if (referencingName != null) {
                fixes.add(new SuggestedFix(FixType.DOWNGRADE_MOD,
                        "If no compatible " + providerName + " update exists, use an older "
                                + referencingName + " that matches your installed version.", referencingId, null));
            }
        } else if (segmentProvider.isPresent()) {
            // Case 1b: a mod id segment of the package matches an installed mod,
            // yet the class is not in that mod's jars.
            ModInfo provider = segmentProvider.get();
            category = DiagnosisCategory.VERSION_CONFLICT;
            confidence = Confidence.MEDIUM;
            explanation = (referencingName != null ? referencingName : "A mod") + " tried to use "
                    + missingClass + ". " + provider.displayName() + " (" + provider.version()
                    + ") is installed and looks related, but does not provide this class — most likely the two mods expect different versions of each other.";
            evidence.add(Evidence.of("'" + provider.id()
                    + "' is installed and its mod id appears in the missing package name, but no installed jar contains the class.", 2)
                    .withMod(provider.id()));
            suspects.add(provider.id());
            fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                    "Update " + provider.displayName() + " (installed: " + provider.version() + ").", provider.id(), null));
        } else if (missingOrigin == ClassOrigin.MINECRAFT) {
            // Case 2: vanilla Minecraft class missing → wrong Minecraft version.
            category = DiagnosisCategory.WRONG_MINECRAFT_VERSION;
            confidence = referencingId != null ? Confidence.HIGH : Confidence.MEDIUM;
            explanation = (referencingName != null ? referencingName : "A mod") + " referenced the Minecraft class "
                    + missingClass + ", which does not exist in this Minecraft version. The mod was probably built for a different Minecraft release.";
            // The fix's mod id may be null here when no referencing mod was found; the text then
            // names "the responsible mod" instead.
            fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                    "Install the build of " + (referencingName != null ? referencingName : "the responsible mod")
                            + " made for Minecraft " + context.environment().minecraftVersion() + ".",
                    referencingId, null));
        } else if (missingOrigin == ClassOrigin.JAVA) {
            category = DiagnosisCategory.JAVA_VERSION;
            confidence = Confidence.MEDIUM;
            explanation = "The missing class " + missingClass + " belongs to the Java runtime. Your Java installation ("
                    + context.environment().javaVersion() + ") may be too old or too new for one of your mods.";
            fixes.add(new SuggestedFix(FixType.CHANGE_JAVA_VERSION,
                    "Verify the Java version required by your mods and loader, and switch to it.", null, null));
        } else {
            // Case 3: class provided by nothing installed → missing dependency.
            category = DiagnosisCategory.MISSING_DEPENDENCY;
            confidence = referencingId != null ? Confidence.HIGH : Confidence.MEDIUM;
            explanation = (referencingName != null ? referencingName : "A mod") + " requires the class "
                    + missingClass + ", but no installed mod or library provides it. A dependency is most likely missing or was removed.";
            // packageOf gives the user a package to search for, e.g. "org.example.lib" for
            // "org.example.lib.Helper".
            fixes.add(new SuggestedFix(FixType.INSTALL_MOD,
                    "Install the library or mod that provides " + packageOf(missingClass)
                            + (referencingName != null
                            ? " — check the download page of " + referencingName + " for its required dependencies." : "."),
                    null, null));
            if (referencingName != null) {
                fixes.add(SuggestedFix.manual(
                        "If you did not remove anything recently, reinstall " + referencingName
                                + " through your launcher or modpack manager so its dependencies are restored."));
            }
        }

        String title = "Missing class needed by " + (referencingName != null ? referencingName : "an unidentified mod");
        // The result id embeds the missing class, so two crashes missing the same class produce
        // the same id.
        DiagnosisResult result = new DiagnosisResult(
                "missing-class/" + missingClass,
                category,
                context.crashReport() != null ? Severity.FATAL : Severity.ERROR,
                confidence,
                title,
                explanation,
                evidence,
                fixes,
                suspects,
                List.of(context.sourceFileName()),
                false,
                false);
        // HIGH maps to 80 and MEDIUM to 60; any other confidence falls to 40.
        int score = switch (confidence) {
            case HIGH -> 80;
            case MEDIUM -> 60;
            default -> 40;
        };
        return List.of(new DiagnosisCandidate(result, score));
    }

    /**
     * Only the first line of the message is considered. For example, "net/minecraft/class_1234"
     * becomes "net.minecraft.class_1234" and is returned, while "Foo" or "com.example.Foo (wrong
     * name)" yields empty.
     */
    static Optional<String> extractMissingClass(String message) {
        if (message == null || message.isBlank()) {
            return Optional.empty();
        }
        String candidate = message.lines().findFirst().orElse("").strip();
        // This JVM wording means the class was found but its static initializer failed earlier, so
        // it does not describe a missing class.
        if (candidate.startsWith("Could not initialize class ")) {
            return Optional.empty();
        }
        // JVM internal names use slashes; converting them gives the dotted form that the ownership
        // lookup and classifier receive.
        candidate = candidate.replace('/', '.');
        // Requires at least two dot-separated segments of word characters or '$', with no spaces,
        // so a bare simple name or any trailing text makes the message unusable.
        if (!candidate.matches("[\\w$]+(\\.[\\w$]+)+")) {
            return Optional.empty();
        }
        return Optional.of(candidate);
    }

    /**
     * Compares mod ids case-insensitively against whole package segments. For
     * "com.example.mymod.api.Foo" the segments are {com, example, mymod, api}: id "mymod" matches,
     * "my" does not. The first mod in context.mods() order wins. The loader's built-in minecraft and
     * java entries are skipped, so a missing game or Java class reaches its own case.
     */
    private static Optional<ModInfo> providerBySegment(AnalysisContext context, String missingClass) {
        // Lower-casing here and in the filter gives the case-insensitive match;
        // extractMissingClass always yields a dotted name, so the simple class name never becomes
        // a segment.
        String packageName = packageOf(missingClass).toLowerCase(Locale.ROOT);
        Set<String> segments = Set.copyOf(List.of(packageName.split("\\.")));
        return context.mods().stream()
                .filter(mod -> !Set.of("crash_doctor", "minecraft", "java").contains(mod.id()))
                .filter(mod -> segments.contains(mod.id().toLowerCase(Locale.ROOT)))
                .findFirst();
    }

    private static String packageOf(String className) {
        int lastDot = className.lastIndexOf('.');
        // "com.example.Foo" gives "com.example". A name with no dot, or one whose only dot is at
        // index 0, is returned unchanged.
        return lastDot > 0 ? className.substring(0, lastDot) : className;
    }
}
