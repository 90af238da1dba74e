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
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Diagnoses a launch crash caused by running the game on a Java version that is too old for one
 * of the installed mods, which is signalled by {@code UnsupportedClassVersionError}. The owning mod
 * is looked up from the class ownership data when available, and the required Java version is
 * parsed from the class file version in the message when available.
 *
 * <p>The right answer is a launcher setting change, not "go fix your mod", and the wording makes
 * that clear.</p>
 */
public final class JavaVersionAnalyzer implements CrashAnalyzer {

    /**
     * JVM phrasing:
     * {@code com/example/foo/Bar has been compiled by a more recent version of the Java Runtime
     * (class file version 61.0), this version of the Java Runtime only recognizes class file versions up to 52.0}.
     */
    private static final Pattern UNSUPPORTED_CLASS_VERSION = Pattern.compile(
            "UnsupportedClassVersionError:?\\s+([\\w/$.]+)"
                    + "(?:\\s+has been compiled by a more recent version of the Java Runtime"
                    + " \\(class file version (\\d+)\\.\\d+\\)"
                    + ", this version of the Java Runtime only recognizes class file versions up to (\\d+)\\.\\d+)?");

    @Override
    public String id() {
        return "java-version";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        // The trailing version clause is optional, so the short form with only a class name still
        // matches. Groups 2 and 3 are then both null.
        Matcher m = UNSUPPORTED_CLASS_VERSION.matcher(context.analysisText());
        if (!m.find()) {
            return List.of();
        }

        // The regex accepts slashes, dots and '$'. Slashes become dots, and that dotted name is
        // used for the ownership lookup, the evidence text and the result id.
        String offendingClass = m.group(1).replace('/', '.');
        // Class-file major version 61 = Java 17, 65 = Java 21, 60 = Java 16, 55 = Java 11, etc.
        Integer requiredJava = m.group(2) != null ? Integer.parseInt(m.group(2)) - 44 : null;
        // Major minus 44 gives the Java release. For example, "up to 52.0" gives 52 - 44 = 8, and
        // "class file version 61.0" gives 17. Both groups are in one optional group, so both are
        // set or both are null.
        Integer runningJava = m.group(3) != null ? Integer.parseInt(m.group(3)) - 44 : null;

        // Best-effort: which installed mod owns that class?
        Set<String> owners = context.ownership() != null
                ? context.ownership().ownersOfClass(offendingClass)
                : Set.of();
        // Only one owner is reported. If several mods claim the class, the one the set's iterator
        // yields first is used.
        String ownerId = owners.isEmpty() ? null : owners.iterator().next();

        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "Java refused to load " + offendingClass
                        + (requiredJava != null
                        ? " because it needs Java " + requiredJava + " while Java "
                        + (runningJava != null ? runningJava : "?") + " is running."
                        : " because it was built for a newer Java version."),
                5));
        if (ownerId != null) {
            evidence.add(Evidence.of("That class belongs to the mod '" + ownerId + "'.", 3).withMod(ownerId));
        }

        // The environment's Java version string is shown as-is, independent of the version parsed
        // from the message.
        String explanation = "Your Java installation (" + context.environment().javaVersion()
                + ") is too old for " + (ownerId != null ? "the mod '" + ownerId + "'" : "one of your mods")
                + (requiredJava != null ? ", which requires Java " + requiredJava : "")
                + ". This is a setup problem, not a bug in the mod.";

        List<SuggestedFix> fixes = new ArrayList<>();
        // The ">=N" constraint is filled only when the required version was parsed. Otherwise the
        // fix carries no target.
        fixes.add(new SuggestedFix(FixType.CHANGE_JAVA_VERSION,
                requiredJava != null ? "Switch your launcher's Java to version " + requiredJava + " or newer."
                        : "Switch your launcher to a newer Java version.",
                null, requiredJava != null ? ">=" + requiredJava : null));
        if (ownerId != null) {
            fixes.add(new SuggestedFix(FixType.DOWNGRADE_MOD,
                    "Or use a build of '" + ownerId + "' made for your current Java version, if one exists.",
                    ownerId, null));
        }

        // The class name is part of the id, so failures for different classes stay separate
        // diagnoses.
        DiagnosisResult result = new DiagnosisResult(
                "java-version/" + offendingClass,
                DiagnosisCategory.JAVA_VERSION,
                Severity.FATAL,
                requiredJava != null ? Confidence.CONFIRMED : Confidence.HIGH,
                "Java is too old" + (requiredJava != null ? " (needs " + requiredJava + ")" : ""),
                explanation,
                evidence,
                fixes,
                ownerId != null ? List.of(ownerId) : List.of(),
                List.of(context.sourceFileName()),
                false, false);
        // A parsed class-file version gives CONFIRMED confidence and score 92. Without it the text
        // only proves the error type, which gives HIGH and 75.
        return List.of(new DiagnosisCandidate(result, requiredJava != null ? 92 : 75));
    }
}
