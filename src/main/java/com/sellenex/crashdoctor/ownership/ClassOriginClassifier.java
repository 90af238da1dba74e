package com.sellenex.crashdoctor.ownership;

import java.util.List;

/**
 * Decides a class's origin from its name plus the PackageOwnershipIndex. Order matters: mod-owned packages
 * are checked before library prefixes, so a mod that bundles org.apache.commons itself is still attributed
 * to the mod. The Java, Minecraft and loader prefixes never overlap the library prefixes, so checking them
 * first is safe.
 */
public final class ClassOriginClassifier {

    private static final List<String> JAVA_PREFIXES = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.");
    private static final List<String> MINECRAFT_PREFIXES = List.of(
            "net.minecraft.", "com.mojang.");
    private static final List<String> LOADER_PREFIXES = List.of(
            "net.fabricmc.", "net.minecraftforge.", "cpw.mods.", "org.spongepowered.asm.", "org.quiltmc.");
    private static final List<String> LIBRARY_PREFIXES = List.of(
            "com.google.", "org.apache.", "io.netty.", "org.lwjgl.", "org.slf4j.", "org.joml.",
            "it.unimi.", "org.objectweb.asm.", "com.electronwill.", "org.ow2.", "kotlin.", "scala.");

    private ClassOriginClassifier() {}

    /**
     * Returns UNKNOWN for a null or empty name. Otherwise the first matching group wins, in the
     * order JAVA, MINECRAFT, LOADER, MOD, LIBRARY. A null index skips the MOD check.
     */
    public static ClassOrigin classify(String className, PackageOwnershipIndex ownership) {
        if (className == null || className.isEmpty()) {
            return ClassOrigin.UNKNOWN;
        }
        if (matchesAny(className, JAVA_PREFIXES)) {
            return ClassOrigin.JAVA;
        }
        if (matchesAny(className, MINECRAFT_PREFIXES)) {
            return ClassOrigin.MINECRAFT;
        }
        if (matchesAny(className, LOADER_PREFIXES)) {
            return ClassOrigin.LOADER;
        }
        // Runs before the library check, so a mod-owned org.apache package is MOD. Without an
        // index, such a package falls through to LIBRARY.
        if (ownership != null && !ownership.ownersOfClass(className).isEmpty()) {
            return ClassOrigin.MOD;
        }
        if (matchesAny(className, LIBRARY_PREFIXES)) {
            return ClassOrigin.LIBRARY;
        }
        return ClassOrigin.UNKNOWN;
    }

    /**
     * Each prefix ends in a dot, so "java." matches java.lang.String but not javafx.scene.Node.
     */
    private static boolean matchesAny(String className, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
