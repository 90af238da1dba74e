// Stand-in for Forge's loader: finds the mods (built-ins minecraft and forge, each META-INF/mods.toml
// on the classpath with the jar or folder it came from, each jar in <gameDir>/mods holding one).
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FMLLoader {
    public record VersionInfo(String mcVersion, String forgeVersion) {
    }

    /**
     * These versions are fixed here, whereas Forge takes them from its launch arguments.
     */
    private static final VersionInfo VERSION_INFO = new VersionInfo("1.20.1", "47.2.0");
    /** A key = "value" or key = 'value' line of a TOML table. */
    private static final Pattern KEY = Pattern.compile("(\\w+)\\s*=\\s*[\"']([^\"']*)[\"'].*");
    private static Path gamePath;
    private static List<ModInfo> mods = List.of();

    private FMLLoader() {
    }

    /** Discovers the mods of this game directory, replacing any found before. */
    public static void load(Path gameDir) throws IOException {
        List<ModInfo> found = new ArrayList<>();
        found.add(new ModInfo("minecraft", "Minecraft", VERSION_INFO.mcVersion(), null));
        found.add(new ModInfo("forge", "Forge", VERSION_INFO.forgeVersion(), null));
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
            URLConnection connection = url.openConnection();
            Path from = connection instanceof JarURLConnection jar
                    ? Path.of(URI.create(jar.getJarFileURL().toString()))
                    : Path.of(URI.create(url.toString())).getParent().getParent();
            try (InputStream in = connection.getInputStream()) {
                found.addAll(parse(in, from));
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) {
                    try (ZipFile zip = new ZipFile(jar.toFile())) {
                        ZipEntry entry = zip.getEntry("META-INF/mods.toml");
                        if (entry != null) {
                            found.addAll(parse(zip.getInputStream(entry), jar));
                        }
                    }
                }
            }
        }
        gamePath = gameDir;
        mods = List.copyOf(found);
    }

    /** The mods of each [[mods]] table: its modId, displayName (default the id) and version (default 1). */
    private static List<ModInfo> parse(InputStream in, Path from) throws IOException {
        List<Map<String, String>> tables = new ArrayList<>();
        Map<String, String> table = null;
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip).toList()) {
            if (line.startsWith("[")) {
                table = line.equals("[[mods]]") ? new HashMap<>() : null;
                if (table != null) {
                    tables.add(table);
                }
            } else if (table != null) {
                Matcher key = KEY.matcher(line);
                if (key.matches()) {
                    table.put(key.group(1), key.group(2));
                }
            }
        }
        return tables.stream().filter(t -> t.containsKey("modId"))
                .map(t -> new ModInfo(t.get("modId"), t.getOrDefault("displayName", t.get("modId")),
                        t.getOrDefault("version", "1"), from))
                .toList();
    }

    public static Path getGamePath() {
        return gamePath;
    }

    public static VersionInfo versionInfo() {
        return VERSION_INFO;
    }

    /**
     * Forge returns a LoadingModList object here; this stub returns the plain list of ModInfo.
     */
    public static List<ModInfo> getLoadingModList() {
        return mods;
    }
}
