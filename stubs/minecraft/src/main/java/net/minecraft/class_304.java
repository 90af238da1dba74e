// Stand-in for Minecraft: KeyMapping. Each one made is registered by name; the console presses them.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> ALL = new ConcurrentHashMap<>();
    private int clicks;

    public class_304(String name, int key, String category) {
        ALL.put(name, this);
    }

    public boolean method_1436() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    /** Presses the mapping named name once; false when there is none. */
    public static boolean standInPress(String name) {
        class_304 mapping = ALL.get(name);
        if (mapping != null) {
            mapping.clicks++;
        }
        return mapping != null;
    }
}
