/*
 * Detects failed server joins in the analyzed text and yields at most one candidate. A
 * channel-mismatch or registry-sync message takes priority and produces a mod-mismatch diagnosis
 * naming the mods found in any "missing [...]" lists; otherwise an "Outdated server" or "Outdated
 * client" message produces a Minecraft-version mismatch. Mod mismatches are ERROR with HIGH
 * confidence and score 68; version mismatches are WARNING with CONFIRMED confidence and score 66.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Errors that occur while joining a remote server, caused by mod or version differences. */
public final class NetworkMismatchAnalyzer implements CrashAnalyzer {

    // Messages reporting that the client and server mod lists differ
    private static final Pattern CHANNEL_MISMATCH = Pattern.compile(
            "(?i)mod channel mismatch|mismatched mod channel list|Connection closed - mismatched mod list");
    // Registry synchronization failures while joining
    private static final Pattern REGISTRY_SYNC = Pattern.compile(
            "(?i)Registry remapping failed: received|Received unknown remote registry|registry sync");
    /**
     * Group 1 holds the side exactly as written, in any letter case.
     */
    private static final Pattern PROTOCOL = Pattern.compile("(?i)Outdated (server|client)");
    /** Captures the channel list inside a "missing [...]" message. */
    private static final Pattern MISSING_CHANNELS = Pattern.compile("missing \\[([^\\]]+)\\]");

    @Override
    public String id() {
        return "network-mismatch";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        String text = context.analysisText();
        // The mod checks run first, so text containing both a mod mismatch and "Outdated server"
        // is reported only as a mod mismatch.
        if (CHANNEL_MISMATCH.matcher(text).find() || REGISTRY_SYNC.matcher(text).find()) {
            return List.of(modMismatch(context, text));
        }
        Matcher protocol = PROTOCOL.matcher(text);
        if (protocol.find()) {
            // Only the first "Outdated" message is used to decide which side is behind.
            return List.of(protocolMismatch(context, protocol.group(1)));
        }
        return List.of();
    }

    private DiagnosisCandidate modMismatch(AnalysisContext context, String text) {
        // The set may be empty; then no per-mod evidence is added, the explanation gets no names,
        // and the affected-mod list is empty.
        Set<String> mods = mentionedMods(text);
        List<Evidence> evidence = new ArrayList<>();
        evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                "The server rejected the connection because the client and server mod lists do not match.", 5));
        for (String mod : mods) {
            evidence.add(Evidence.of("The mismatch message names '" + mod + "'.", 3).withMod(mod));
        }
        String modDetail = mods.isEmpty()
                ? ""
                : " The message specifically names: " + String.join(", ", mods) + ".";
        DiagnosisResult result = new DiagnosisResult(
                "network/mod-mismatch",
                DiagnosisCategory.NETWORK_MISMATCH,
                Severity.ERROR,
                Confidence.HIGH,
                "Your mods do not match the server's mods",
                "The server refused the connection because it requires a different set of mods (or versions) than you have installed."
                        + modDetail + " This is a compatibility problem between you and that server, not a broken installation.",
                evidence,
                List.of(
                        SuggestedFix.manual("Install the server's exact modpack/mod versions — ask the server owner for their mod list or pack link."),
                        SuggestedFix.manual("If you run the server, install the named mods there or align versions.")),
                List.copyOf(mods),
                List.of(context.sourceFileName()),
                false,
                false);
        return new DiagnosisCandidate(result, 68);
    }

    private DiagnosisCandidate protocolMismatch(AnalysisContext context, String side) {
        // Case-insensitive, so "Outdated Server" means the server is older; any other side means
        // the server is newer.
        boolean serverOld = side.equalsIgnoreCase("server");
        DiagnosisResult result = new DiagnosisResult(
                "network/protocol",
                DiagnosisCategory.NETWORK_MISMATCH,
                Severity.WARNING,
                Confidence.CONFIRMED,
                serverOld ? "The server runs an older Minecraft version" : "The server runs a newer Minecraft version",
                "You and the server are on different Minecraft versions, so the connection was refused before mods were even compared. "
                        + (serverOld ? "The server is older than your game." : "The server is newer than your game."),
                List.of(Evidence.inFile(context.sourceFileName(), -1, -1,
                        "The connection was rejected with \"Outdated " + side.toLowerCase(Locale.ROOT) + "\".", 5)),
                List.of(SuggestedFix.manual(serverOld
                        ? "Create or select an instance matching the server's Minecraft version."
                        : "Update your instance to the server's Minecraft version.")),
                List.of(),
                List.of(context.sourceFileName()),
                false,
                false);
        return new DiagnosisCandidate(result, 66);
    }

    private static Set<String> mentionedMods(String text) {
        Set<String> mods = new LinkedHashSet<>();
        Matcher missing = MISSING_CHANNELS.matcher(text);
        while (missing.find()) {
            // For example, "missing [create:main, minecraft:register, jei]" yields "create" and
            // "jei": the part before the first colon is kept, "minecraft" is dropped, and an entry
            // without a colon is kept whole.
            for (String channel : missing.group(1).split(",")) {
                String id = channel.strip();
                int colon = id.indexOf(':');
                // A colon at index 0 is not cut, so ":x" stays as it is rather than becoming an
                // empty id.
                if (colon > 0) {
                    id = id.substring(0, colon);
                }
                // The LinkedHashSet drops ids repeated across several missing lists while keeping
                // first-seen order.
                if (!id.isEmpty() && !id.equals("minecraft")) {
                    mods.add(id);
                }
            }
        }
        return mods;
    }
}
