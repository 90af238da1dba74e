// Stand-in for Minecraft: the en_us language, read from every assets/*/lang/en_us.json on java.class.path.
package net.minecraft.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;

/**
 * Loads every en_us pair on the class path into one table once, where a key read twice keeps its
 * last text, and fills %s and %n$s slots.
 */
public final class Translations {
    /**
     * A pattern scan stands in for Minecraft's JSON parser, so every quoted pair anywhere in a
     * file counts as an entry.
     */
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Map<String, String> table;

    private Translations() {
    }

    /** The text for key with %s / %n$s filled from args (texts by their string); the key itself when missing. */
    public static String translate(String key, Object[] args) {
        String format = table().get(key);
        if (format == null) {
            return key;
        }
        Matcher m = ARGUMENT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value = "%";
            if (m.group(2).equals("s")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object arg = i < args.length ? args[i] : m.group();
                value = arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            // Reads en_us from the class path only, where Minecraft loads the selected language
            // from resource packs over en_us.
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                try {
                    Path path = Path.of(entry);
                    if (Files.isDirectory(path.resolve("assets"))) {
                        try (var namespaces = Files.list(path.resolve("assets"))) {
                            for (Path file : namespaces.map(ns -> ns.resolve("lang/en_us.json")).toList()) {
                                if (Files.isRegularFile(file)) {
                                    read(Files.readString(file));
                                }
                            }
                        }
                    } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                        try (JarFile jar = new JarFile(path.toFile())) {
                            for (JarEntry file : jar.stream().toList()) {
                                if (file.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                    try (InputStream in = jar.getInputStream(file)) {
                                        read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    System.err.println("Stand-in: no language from " + entry + ": " + e);
                }
            }
        }
        return table;
    }

    private static void read(String json) {
        Matcher m = ENTRY.matcher(json);
        while (m.find()) {
            table.put(unescape(m.group(1)), unescape(m.group(2)));
        }
    }

    private static String unescape(String s) {
        return ESCAPE.matcher(s).replaceAll(m -> {
            String e = m.group(1);
            String c = switch (e.charAt(0)) {
                case 'u' -> e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e;
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'b' -> "\b";
                case 'f' -> "\f";
                default -> e;
            };
            return Matcher.quoteReplacement(c);
        });
    }
}
