/*
 * Scans the game directory's mods folder, opens each jar as a zip and reads the mod id from its
 * Fabric and Forge metadata, then turns that list into diagnosis candidates. analyze returns
 * nothing when there is no game directory or mods folder; otherwise readJarMetadata builds one
 * JarMeta per readable jar, and findDuplicates and findWrongLoader each work over that same list.
 * Both checks pick which metadata counts from the environment's loader name: a name containing
 * "fabric" selects the Fabric id, and any other name selects the Forge id. Duplicate candidates
 * come first in the returned list, followed by wrong-loader ones.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.Confidence;
import com.sellenex.crashdoctor.model.DiagnosisCategory;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.FixType;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the {@code mods/} folder and checks for problems that are only visible from the outside:
 *
 * <ul>
 *   <li>the <b>same mod shipped twice</b> (older and newer build side by side — a classic result
 *       of updating by downloading a new jar without deleting the old one), and</li>
 *   <li>jars built for the <b>wrong loader</b> (a Forge mod dropped into a Fabric instance, or
 *       vice versa) — unless a loader-bridge mod like Connector makes those work.</li>
 * </ul>
 */
public final class ModsFolderScanAnalyzer implements CrashAnalyzer {

    /** Cheap, dependency-free fabric.mod.json id extraction. */
    private static final Pattern FABRIC_ID = Pattern.compile("\"id\"\\s*:\\s*\"([\\w.-]+)\"");
    /** Cheap mods.toml modId extraction (first occurrence). */
    private static final Pattern FORGE_ID = Pattern.compile("modId\\s*=\\s*\"([\\w.-]+)\"");
    /**
     * Matched case-insensitively against the whole analyzed text; a hit raises every duplicate
     * from WARNING to FATAL and its score from 50 to 93.
     */
    private static final Pattern DUPLICATE_LOG_SIGNAL =
            Pattern.compile("(?i)duplicate mod|Ambiguous mod|provides the mod .+ that is already provided");

    /**
     * Either id is null when its metadata entry is absent, declared larger than 512 KiB, or has no
     * matching id; a jar carrying both ids counts as built for both loaders and is never flagged
     * as wrong-loader.
     */
    private record JarMeta(Path file, String fabricId, String forgeId) {}

    @Override
    public String id() {
        return "mods-folder-scan";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        // With no game directory there is no mods folder to inspect, so this analyzer yields
        // nothing rather than failing.
        if (context.gameDirectory() == null) {
            return List.of();
        }
        Path modsDir = context.gameDirectory().resolve("mods");
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }
        // The folder is read once, and both checks share the resulting list.
        List<JarMeta> jars = readJarMetadata(modsDir);
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        candidates.addAll(findDuplicates(context, jars));
        candidates.addAll(findWrongLoader(context, jars));
        return candidates;
    }

    // ------------------------------------------------------------------ //
    // jar reading
    // ------------------------------------------------------------------ //

    private List<JarMeta> readJarMetadata(Path modsDir) {
        List<JarMeta> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(modsDir)) {
            // Only direct entries of the folder are listed, with no descent into subfolders, and
            // the extension test is case-insensitive, so "Mod.JAR" is scanned too.
            files
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .forEach(jar -> {
                        // The try sits inside the loop, so an unreadable jar is just left out of
                        // the list while the remaining jars are still read.
                        try (ZipFile zip = new ZipFile(jar.toFile())) {
                            jars.add(new JarMeta(
                                    jar,
                                    extractId(zip, "fabric.mod.json", FABRIC_ID),
                                    extractId(zip, "META-INF/mods.toml", FORGE_ID)));
                        } catch (IOException | RuntimeException ignored) {
                            // A corrupt jar in the folder must not break the rest of the scan.
                        }
                    });
        } catch (IOException ignored) {
            // If the folder itself cannot be listed, any jars already collected are discarded and
            // the scan reports nothing.
            return List.of();
        }
        return jars;
    }

    private static String extractId(ZipFile zip, String entryName, Pattern idPattern) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        // getSize returns -1 when the size is unknown, which passes this check; only entries that
        // declare more than 512 KiB are skipped.
        if (entry == null || entry.getSize() > 512 * 1024) {
            return null;
        }
        // mods.toml: the mod's own table is the first [[mods]] block; skip dependency entries.
        try (InputStream in = zip.getInputStream(entry)) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Cutting at "[[mods]]" means a modId line placed before that table is never matched;
            // fabric.mod.json is searched whole, so its first "id" key anywhere in the file wins.
            if (entryName.endsWith("mods.toml")) {
                int modsTable = content.indexOf("[[mods]]");
                if (modsTable < 0) {
                    return null;
                }
                content = content.substring(modsTable);
            }
            Matcher m = idPattern.matcher(content);
            // Only the first match is used, so a mods.toml declaring several [[mods]] blocks
            // yields the id of the first one.
            return m.find() ? m.group(1) : null;
        }
    }

    // ------------------------------------------------------------------ //
    // duplicates
    // ------------------------------------------------------------------ //

    private List<DiagnosisCandidate> findDuplicates(AnalysisContext context, List<JarMeta> jars) {
        boolean fabric = isFabric(context);
        // id -> jars that declare that id; any two files declaring the same id are a duplicate.
        Map<String, List<Path>> byId = new LinkedHashMap<>();
        for (JarMeta jar : jars) {
            // A jar with only the other loader's metadata has a null id here and is reported by
            // findWrongLoader instead.
            String id = fabric ? jar.fabricId() : jar.forgeId();
            if (id != null) {
                // LinkedHashMap keeps ids in first-seen order, which follows the folder listing
                // order, so the candidates come out in that order.
                byId.computeIfAbsent(id, k -> new ArrayList<>()).add(jar.file());
            }
        }
        // Checked once for the whole text rather than per mod id, so a single loader message
        // escalates every duplicate group found.
        boolean loaderComplained = DUPLICATE_LOG_SIGNAL.matcher(context.analysisText()).find();

        List<DiagnosisCandidate> candidates = new ArrayList<>();
        byId.forEach((modId, files) -> {
            // One file per id is the normal case and produces no candidate.
            if (files.size() < 2) {
                return;
            }
            List<Evidence> evidence = new ArrayList<>();
            for (Path file : files) {
                evidence.add(Evidence.of(
                                "The file '" + file.getFileName() + "' provides the mod id '" + modId + "'.", 4)
                        .withMod(modId));
            }
            if (loaderComplained) {
                evidence.add(Evidence.inFile(context.sourceFileName(), -1, -1,
                        "The loader also reported a duplicate mod problem in the analyzed file.", 3));
            }
            // For example, files a-1.0.jar and a-1.1.jar both declaring "a" give the list
            // "a-1.0.jar, a-1.1.jar" and the result id "duplicate-mod/a", so there is one
            // candidate per mod id however many copies exist.
            String fileList = String.join(", ", files.stream().map(f -> f.getFileName().toString()).toList());
            DiagnosisResult result = new DiagnosisResult(
                    "duplicate-mod/" + modId,
                    DiagnosisCategory.DUPLICATE_MOD,
                    loaderComplained ? Severity.FATAL : Severity.WARNING,
                    Confidence.CONFIRMED,
                    "The mod '" + modId + "' is installed twice",
                    "Two different files in your mods folder (" + fileList + ") contain the same mod ('" + modId + "'). "
                            + "This usually happens after a manual update where the old file was not removed"
                            + (loaderComplained ? ", and the loader refused to start because of it." : ". "
                                            + "Even when the game starts, it can cause unpredictable behavior."),
                    evidence,
                    List.of(new SuggestedFix(
                            FixType.REMOVE_MOD,
                            "Keep only the newest of: " + fileList + " — move the other out of the mods folder.",
                            modId,
                            null)),
                    List.of(modId),
                    files.stream().map(f -> f.getFileName().toString()).toList(),
                    false,
                    false);
            // Score 93 when the loader's own log confirms the duplicate, 50 when only the folder
            // contents show it.
            candidates.add(new DiagnosisCandidate(result, loaderComplained ? 93 : 50));
        });
        return candidates;
    }

    // ------------------------------------------------------------------ //
    // wrong loader
    // ------------------------------------------------------------------ //

    private List<DiagnosisCandidate> findWrongLoader(AnalysisContext context, List<JarMeta> jars) {
        // With a loader-bridge mod installed, cross-loader jars are expected and not a problem.
        if (connectorInstalled(context)) {
            // The bridge is looked up through the context's mod list, not the scanned jars, under
            // either of the two ids tested in connectorInstalled.
            return List.of();
        }
        boolean fabric = isFabric(context);
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        for (JarMeta jar : jars) {
            // For example, on Fabric a jar holding only META-INF/mods.toml is flagged, while one
            // holding both metadata files or neither is not.
            boolean wrongLoader = fabric
                    ? (jar.fabricId() == null && jar.forgeId() != null)
                    : (jar.forgeId() == null && jar.fabricId() != null);
            if (!wrongLoader) {
                continue;
            }
            String otherLoader = fabric ? "Forge" : "Fabric";
            String thisLoader = fabric ? "Fabric" : "Forge";
            String fileName = jar.file().getFileName().toString();
            // Never null here, since wrongLoader required the other loader's id to be present.
            String id = fabric ? jar.forgeId() : jar.fabricId();
            // The result id is keyed by file name, so two wrong-loader jars give separate
            // candidates even when they share a mod id.
            DiagnosisResult result = new DiagnosisResult(
                    "wrong-loader/" + fileName,
                    DiagnosisCategory.WRONG_LOADER,
                    Severity.WARNING,
                    Confidence.CONFIRMED,
                    "'" + fileName + "' is a " + otherLoader + " mod",
                    "The file '" + fileName + "' in your mods folder is built for " + otherLoader + ", but this instance runs "
                            + thisLoader + ". It is being ignored at best — if you expected this mod ('" + id + "') to work, "
                            + "download the " + thisLoader + " version instead.",
                    List.of(Evidence.of("'" + fileName + "' contains " + otherLoader
                            + " metadata but no " + thisLoader + " metadata.", 4)),
                    List.of(new SuggestedFix(
                            FixType.REMOVE_MOD,
                            "Replace '" + fileName + "' with the " + thisLoader + " build of the mod.",
                            id,
                            null)),
                    id != null ? List.of(id) : List.of(),
                    List.of(fileName),
                    false,
                    false);
            // A fixed score of 48, just below an unconfirmed duplicate's 50.
            candidates.add(new DiagnosisCandidate(result, 48));
        }
        return candidates;
    }

    private static boolean isFabric(AnalysisContext context) {
        // Case-insensitive substring test, so any loader name containing "fabric" counts as Fabric
        // and everything else is handled as Forge.
        return context.environment().loaderName().toLowerCase(Locale.ROOT).contains("fabric");
    }

    private static boolean connectorInstalled(AnalysisContext context) {
        // Either of these two mod ids counts as the loader bridge being present.
        return context.mod("connectormod").isPresent()
                || context.mod("connector").isPresent();
    }
}
