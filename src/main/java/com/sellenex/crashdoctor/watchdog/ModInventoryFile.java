package com.sellenex.crashdoctor.watchdog;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.rules.MiniJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The installed mods saved as a JSON array of {id, name, version, jar}, read back without the loader. */
public final class ModInventoryFile {

    private ModInventoryFile() {}

    /** Best effort: creates the folders, never throws. */
    public static void write(Path file, List<ModInfo> mods) {
        try {
            StringBuilder sb = new StringBuilder("[\n");
            for (int i = 0; i < mods.size(); i++) {
                ModInfo mod = mods.get(i);
                sb.append("  {\"id\": ").append(quote(mod.id()))
                        .append(", \"name\": ").append(quote(mod.displayName()))
                        .append(", \"version\": ").append(quote(mod.version()))
                        .append(", \"jar\": ").append(mod.jarPath() == null ? "null" : quote(mod.jarPath().toString()))
                        .append(i + 1 < mods.size() ? "},\n" : "}\n");
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.append("]\n"));
        } catch (IOException | RuntimeException ignored) {
            // The inventory is a convenience; failing to write it must not disturb the game.
        }
    }

    /** The saved mods; entries without an id are skipped, and a missing or unreadable file gives none. */
    public static List<ModInfo> read(Path file) {
        try {
            List<ModInfo> mods = new ArrayList<>();
            for (Object entry : (List<?>) MiniJson.parse(Files.readString(file))) {
                if (entry instanceof Map<?, ?> m && m.get("id") instanceof String id) {
                    mods.add(new ModInfo(id,
                            m.get("name") instanceof String name ? name : id,
                            m.get("version") instanceof String version ? version : "unknown",
                            m.get("jar") instanceof String jar ? Path.of(jar) : null));
                }
            }
            return mods;
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}
