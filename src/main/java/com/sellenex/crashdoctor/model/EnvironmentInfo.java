package com.sellenex.crashdoctor.model;

/** The game, loader and Java runtime a crash happened on. */
public record EnvironmentInfo(
        String minecraftVersion,
        String loaderName,
        String loaderVersion,
        String javaVersion,
        String operatingSystem,
        String architecture,
        long maxHeapMb) {

    /** The given versions plus this JVM's Java version, operating system, architecture and max heap. */
    public static EnvironmentInfo capture(String minecraftVersion, String loaderName, String loaderVersion) {
        return new EnvironmentInfo(minecraftVersion, loaderName, loaderVersion,
                System.getProperty("java.version", "unknown"),
                System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", ""),
                System.getProperty("os.arch", "unknown"),
                Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }
}
