package com.sellenex.crashdoctor.ownership;

import com.sellenex.crashdoctor.model.ModInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Offline source of truth for which mods a class/package belongs to.
 * Built from the entry names of each mod JAR. Unowned packages resolve to empty. Nested jars
 * (META-INF/jarjar, jars, libraries) are indexed by streaming their entry names in memory, which
 * writes no files.
 */
public final class PackageOwnershipIndex {

    /**
     * Maps a dotted package name to the mod ids whose jars contain a class in it. A package
     * shipped by several mods maps to all of them.
     */
    private final Map<String, Set<String>> packageToMods;

    /**
     * Cap on a nested jar's reported uncompressed size before it is walked: 48 MiB.
     */
    private static final long MAX_NESTED_JAR_BYTES = 48L * 1024 * 1024;

    private PackageOwnershipIndex(Map<String, Set<String>> packageToMods) {
        this.packageToMods = packageToMods;
    }

    /** Build by reading every mod JAR's entry names (and those of its nested jars) — no extraction to disk. */
    public static PackageOwnershipIndex build(Collection<ModInfo> mods) {
        Map<String, Set<String>> map = new HashMap<>();
        for (ModInfo mod : mods) {
            Path jar = mod.jarPath();
            if (jar == null || !Files.isRegularFile(jar)) {
                continue;
            }
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    // A nested jar over the cap is not walked. It also ends in .jar rather than
                    // .class, so it is skipped entirely. An unknown size (-1) passes the cap
                    // check.
                    if (isNestedJar(name) && e.getSize() <= MAX_NESTED_JAR_BYTES) {
                        // In-memory nested-jar inspection (entry names only) — records NO files.
                        indexNestedJar(zip, e, mod.id(), map);
                    } else if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        addClassEntry(name, mod.id(), map);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // unreadable jar: it contributes nothing; never throw
            }
        }
        return new PackageOwnershipIndex(map);
    }

    private static boolean isNestedJar(String entryName) {
        return entryName.endsWith(".jar") && (entryName.startsWith("META-INF/jarjar/")
                || entryName.startsWith("META-INF/jars/") || entryName.startsWith("META-INF/libraries/"));
    }

    private static void indexNestedJar(ZipFile outer, ZipEntry nested, String modId,
                                       Map<String, Set<String>> map) {
        // Only one level deep: jars nested inside a nested jar are neither walked nor indexed.
        try (ZipInputStream in = new ZipInputStream(outer.getInputStream(nested))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String name = e.getName();
                if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                    addClassEntry(name, modId, map);
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable nested jar: contributes what was read so far; never throw
        }
    }

    private static void addClassEntry(String entryName, String modId, Map<String, Set<String>> map) {
        int lastSlash = entryName.lastIndexOf('/');
        // "Foo.class" (-1) and "/Foo.class" (0) both have no package name to attribute.
        if (lastSlash <= 0) {
            return; // default-package class: nothing useful to attribute by package
        }
        // For example, "com/example/util/Helper.class" becomes "com.example.util".
        String packageName = entryName.substring(0, lastSlash).replace('/', '.');
        map.computeIfAbsent(packageName, k -> new HashSet<>(2)).add(modId);
    }

    /** Test/advanced construction from a pre-built package→mods map. */
    public static PackageOwnershipIndex ofPackages(Map<String, Set<String>> packageToMods) {
        // The caller's map and sets are copied, so later changes to them do not reach the index.
        Map<String, Set<String>> copy = new HashMap<>();
        packageToMods.forEach((pkg, mods) -> copy.put(pkg, Set.copyOf(mods)));
        return new PackageOwnershipIndex(copy);
    }

    /**
     * Mods that own {@code packageName}. Walks UP the package tree so a frame in a sub-package
     * inherits ownership from the nearest owned parent package. Returns empty when no package on
     * the path is owned.
     */
    public Set<String> ownersOfPackage(String packageName) {
        // For example, with only "com.foo" owned, "com.foo.bar.baz" checks com.foo.bar.baz, then
        // com.foo.bar, then com.foo. A null or empty name returns empty.
        String current = packageName;
        while (current != null && !current.isEmpty()) {
            Set<String> owners = packageToMods.get(current);
            if (owners != null && !owners.isEmpty()) {
                return owners;            // exact or inherited package owner
            }
            int lastDot = current.lastIndexOf('.');
            // A leading-dot name such as ".x" stops here and is not looked up as "".
            current = lastDot > 0 ? current.substring(0, lastDot) : null;
        }
        return Set.of();
    }

    public Set<String> ownersOfClass(String className) {
        // "a.b.Outer$Inner" resolves via package "a.b". A name without a dot, or starting with
        // one, has no package.
        int lastDot = className.lastIndexOf('.');
        if (lastDot <= 0) {
            return Set.of();
        }
        return ownersOfPackage(className.substring(0, lastDot));
    }

    public int knownPackageCount() {
        return packageToMods.size();
    }
}
