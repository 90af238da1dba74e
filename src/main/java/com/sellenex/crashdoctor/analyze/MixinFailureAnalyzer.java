/*
 * Looks for any sign of a mixin apply failure in the analysis text and reports one candidate that
 * blames the mod owning the mixin config. Everything after the first signal match is done on a
 * text window around that match. That window is searched for config names, which are matched
 * against installed mod ids, and for a target class, which is looked up in the ownership index.
 * The owner, target and owners found then feed the evidence, explanation, suspects and fixes, and
 * confidence depends only on whether an owner mod was identified.
 */
package com.sellenex.crashdoctor.analyze;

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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses mixin apply failures. The mod that owns the mixin CONFIG
 * (`<modid>.mixins.json`) is treated as the culprit — the mods it patches
 * (the class in the "named target" part) are usually the victims.
 */
public final class MixinFailureAnalyzer implements CrashAnalyzer {
    /**
     * Any of several alternatives counts as a signal: an exception class under
     * org.spongepowered.asm.mixin whose simple name ends in Error or Exception, or one of the
     * listed failure phrases. Only the first occurrence in the text is used.
     */
    private static final Pattern MIXIN_SIGNAL = Pattern.compile(
            "org\\.spongepowered\\.asm\\.mixin[\\w.]*\\.(\\w*(?:Error|Exception))"
                    + "|Mixin apply(?: for mod [\\w.-]+)? failed"
                    + "|Critical injection failure|InjectionError|MixinApplyError");

    /**
     * The reluctant group captures everything before ".mixins.json" from where the match begins,
     * e.g. "examplemod.client" from "examplemod.client.mixins.json".
     */
    private static final Pattern CONFIG_NAME = Pattern.compile("([\\w.+-]+?)\\.mixins\\.json");

    // e.g. "-> into method xxx in net.minecraft.class_746" / "targets net.minecraft.client.Minecraft"
    private static final Pattern TARGET_CLASS = Pattern.compile(
            "(?:->|into|target(?:s|ing)?(?: class)?|in) '?((?:net\\.minecraft|com\\.mojang)[\\w$.]+|[a-z][\\w]*(?:\\.[\\w$]+){3,})'?");

    @Override
    public String id() {
        return "mixin-failure";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        Matcher signal = MIXIN_SIGNAL.matcher(text);
        if (!signal.find()) {
            return List.of();
        }

        // A window around the match, used to attribute the config name and target.
        int regionStart = Math.max(0, signal.start() - 500);
        int regionEnd = Math.min(text.length(), signal.end() + 2000);
        String region = text.substring(regionStart, regionEnd);

        // Culprit: the mod whose mixins.json is mentioned near the failure.
        Set<String> configNames = new LinkedHashSet<>();
        Matcher config = CONFIG_NAME.matcher(region);
        while (config.find()) {
            configNames.add(config.group(1));
        }
        String ownerId = null;
        String ownerConfig = null;
        // The first config name that resolves to an installed mod sets both owner and config;
        // names after it are not examined.
        for (String name : configNames) {
            Optional<ModInfo> owner = matchModByConfigName(context, name);
            if (owner.isPresent()) {
                ownerId = owner.get().id();
                ownerConfig = name + ".mixins.json";
                break;
            }
        }
        // With no resolvable owner, the first config seen is still reported by name, but ownerId
        // stays null and confidence drops to MEDIUM.
        if (ownerConfig == null && !configNames.isEmpty()) {
            ownerConfig = configNames.iterator().next() + ".mixins.json";
        }

        // Victim: the class the mixin modifies.
        String targetClass = null;
        Matcher target = TARGET_CLASS.matcher(region);
        if (target.find()) {
            targetClass = target.group(1).replace('/', '.');
        }
        // Without a target class or an ownership index, the target has no owners, and only the
        // origin label describes it.
        Set<String> targetOwners = targetClass == null || context.ownership() == null
                ? Set.of() : context.ownership().ownersOfClass(targetClass);

        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "A mixin failed to apply" + (ownerConfig != null ? " (config: " + ownerConfig + ")" : "") + ".", 4));
        if (ownerId != null) {
            evidence.add(Evidence.of("The config name matches the installed mod '" + ownerId + "'.", 3)
                    .withMod(ownerId));
        }
        if (targetClass != null) {
            // Unlike the missing-class analyzer, classification here is given the ownership index.
            ClassOrigin origin = ClassOriginClassifier.classify(targetClass, context.ownership());
            evidence.add(Evidence.of("The mixin was modifying " + targetClass + " ("
                    + originLabel(origin, targetOwners) + ").", 2));
        }

        String ownerName = ownerId != null ? context.mod(ownerId).map(ModInfo::displayName).orElse(ownerId) : null;
        StringBuilder explanation = new StringBuilder();
        if (ownerName != null) {
            explanation.append(ownerName).append(" tried to modify ")
                    .append(targetClass != null ? targetClass : "game code").append(" and failed. ");
        } else {
            explanation.append("A mod's mixin (code patch) failed to apply")
                    .append(targetClass != null ? " while modifying " + targetClass : "").append(". ");
        }
        explanation.append("This usually means the patching mod is built for a different game or ")
                .append("mod version, or another mod changed the same code first. The mod being ")
                .append("modified is usually not at fault.");

        // The config owner is listed first, then every other owner of the target class, so a mod
        // that both owns the config and the target appears once.
        List<String> suspects = new ArrayList<>();
        if (ownerId != null) {
            suspects.add(ownerId);
        }
        for (String targetOwner : targetOwners) {
            if (!targetOwner.equals(ownerId)) {
                suspects.add(targetOwner);
            }
        }

        List<SuggestedFix> fixes = new ArrayList<>();
        if (ownerName != null) {
            fixes.add(new SuggestedFix(FixType.UPDATE_MOD,
                    "Update " + ownerName + " to a build made for this exact Minecraft/mod setup.", ownerId, null));
            fixes.add(SuggestedFix.manual("If " + ownerName
                    + " is already current, report the failure to its author — include the exported Crash Doctor report."));
        } else {
            fixes.add(SuggestedFix.manual("Identify the mod that owns the failing mixin config"
                    + (ownerConfig != null ? " (" + ownerConfig + ")" : "") + " and check it for updates."));
        }

        // Only a resolved owner mod raises confidence; the score then follows, 78 for HIGH and 58
        // for MEDIUM.
        Confidence confidence = ownerId != null ? Confidence.HIGH : Confidence.MEDIUM;
        DiagnosisResult result = new DiagnosisResult(
                "mixin-failure/" + (ownerConfig != null ? ownerConfig : "unknown"),
                DiagnosisCategory.MIXIN_FAILURE,
                context.crashReport() != null ? Severity.FATAL : Severity.ERROR,
                confidence,
                ownerName != null ? "A code patch from " + ownerName + " failed" : "A mod's code patch (mixin) failed",
                explanation.toString(),
                evidence,
                fixes,
                suspects,
                List.of(context.sourceFileName()),
                false,
                false);
        return List.of(new DiagnosisCandidate(result, confidence == Confidence.HIGH ? 78 : 58));
    }

    /** Matches a mixins.json base name against installed mod ids, tolerating
     *  case and separator differences ("example-mod" vs "example_mod") and prefixes. */
    private static Optional<ModInfo> matchModByConfigName(AnalysisContext context, String configBase) {
        // Both sides are normalized. Config "Example-Mod" and id "example_mod" both become
        // "examplemod" and match exactly.
        String normalized = normalize(configBase);
        return context.mods().stream()
                .filter(mod -> {
                    String id = normalize(mod.id());
                    // Prefixes match in both directions, e.g. config "examplemodclient" matches id
                    // "examplemod". A mod whose id equals the config name wins; otherwise the first
                    // mod in list order that matches is chosen.
                    return id.equals(normalized) || normalized.startsWith(id) || id.startsWith(normalized);
                })
                .min(Comparator.comparing((ModInfo mod) -> !normalize(mod.id()).equals(normalized)));
    }

    /**
     * Lower-cases and deletes every '-', '_' and '.', e.g. "Example_Mod.Client" becomes
     * "examplemodclient".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[-_.]", "");
    }

    private static String originLabel(ClassOrigin origin, Set<String> owners) {
        // Known owners take priority over the origin, and several owners are listed in the set's
        // iteration order.
        if (!owners.isEmpty()) {
            return "belongs to mod '" + String.join("', '", owners) + "'";
        }
        return switch (origin) {
            case MINECRAFT -> "vanilla Minecraft code";
            case LOADER -> "mod loader code";
            case LIBRARY -> "a shared library";
            default -> "unidentified code";
        };
    }
}
