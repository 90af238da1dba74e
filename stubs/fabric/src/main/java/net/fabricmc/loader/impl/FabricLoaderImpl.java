// Stand-in for Fabric Loader: finds the mods (built-ins, each fabric.mod.json on the classpath, each
// jar in <gameDir>/mods holding one) and hands out their entrypoints.
package net.fabricmc.loader.impl;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One mod: its container, metadata, version and origin at once. */
    record Mod(String id, String name, String version, Path path, Map<?, ?> json)
            implements ModContainer, ModMetadata, Version, ModOrigin {
        public ModMetadata getMetadata() { return this; }
        public ModOrigin getOrigin() { return this; }
        public String getId() { return id; }
        public String getName() { return name; }
        public Version getVersion() { return this; }
        public String getFriendlyString() { return version; }
        public Kind getKind() { return path == null ? Kind.UNKNOWN : Kind.PATH; }

        public List<Path> getPaths() {
            if (path == null) {
                throw new UnsupportedOperationException("built-in mod " + id + " has no path");
            }
            return List.of(path);
        }
    }

    private final List<ModContainer> mods = new ArrayList<>();
    private Path gameDir;
    private ClassLoader classLoader;

    /** Discovers the mods of this game directory, replacing any found before. */
    public void load(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        mods.clear();
        // These built-in mods have fixed names and versions and no path, so getPaths throws for
        // them. The real loader reads these mods from the installed game and loader.
        mods.add(new Mod("minecraft", "Minecraft", "1.20.1", null, Map.of()));
        mods.add(new Mod("fabricloader", "Fabric Loader", "0.15.11", null, Map.of()));
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            URLConnection connection = url.openConnection();
            Path from = connection instanceof JarURLConnection jar
                    ? Path.of(URI.create(jar.getJarFileURL().toString()))
                    : Path.of(URI.create(url.toString())).getParent();
            try (InputStream in = connection.getInputStream()) {
                add(in, from);
            }
        }
        List<URL> jarUrls = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                // Only top-level .jar files with fabric.mod.json at their root are taken. There is
                // no dependency check, duplicate-id check or nested-jar handling, all of which
                // Fabric Loader performs.
                for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).sorted().toList()) {
                    try (ZipFile zip = new ZipFile(jar.toFile())) {
                        ZipEntry entry = zip.getEntry("fabric.mod.json");
                        if (entry != null) {
                            add(zip.getInputStream(entry), jar);
                            jarUrls.add(jar.toUri().toURL());
                        }
                    }
                }
            }
        }
        classLoader = new URLClassLoader(jarUrls.toArray(URL[]::new), FabricLoaderImpl.class.getClassLoader());
    }

    private void add(InputStream in, Path from) throws IOException {
        Map<?, ?> json = (Map<?, ?>) new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        String id = (String) json.get("id");
        String name = json.get("name") instanceof String given ? given : id;
        mods.add(new Mod(id, name, (String) json.get("version"), from, json));
    }

    /** New instances of the classes each mod lists under entrypoints.{key}, in discovery order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : mods) {
            // Each entrypoint entry must be a class-name string whose class has a no-argument
            // constructor. Fabric Loader also accepts entries given as objects with an adapter,
            // and references to fields or methods.
            if (((Mod) mod).json().get("entrypoints") instanceof Map<?, ?> all && all.get(key) instanceof List<?> names) {
                for (Object name : names) {
                    entrypoints.add(type.cast(Class.forName((String) name, true, classLoader)
                            .getDeclaredConstructor().newInstance()));
                }
            }
        }
        return entrypoints;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    @Override
    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    /** A tiny JSON reader: objects, arrays and strings; other literals stay as their text. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                Map<String, Object> object = new LinkedHashMap<>();
                List<Object> array = new ArrayList<>();
                at++;
                while (skip() != (c == '{' ? '}' : ']')) {
                    if (c == '[') {
                        array.add(value());
                    } else {
                        String key = (String) value();
                        skip();
                        at++; // the colon
                        object.put(key, value());
                    }
                    if (skip() == ',') {
                        at++;
                    }
                }
                at++;
                return c == '{' ? object : array;
            }
            StringBuilder out = new StringBuilder();
            if (c == '"') {
                for (at++; (c = text.charAt(at++)) != '"'; ) {
                    if (c == '\\') {
                        c = text.charAt(at++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at, at += 4), 16);
                        } else if ("nrt".indexOf(c) >= 0) {
                            c = "\n\r\t".charAt("nrt".indexOf(c));
                        }
                    }
                    out.append(c);
                }
                return out.toString();
            }
            while (",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                out.append(text.charAt(at++));
            }
            return out.toString();
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }
    }
}
