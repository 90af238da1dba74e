// Stand-in for Minecraft: Component under its Forge names, a class_2561.
package net.minecraft.network.chat;

import net.minecraft.class_2561;

public interface Component extends class_2561 {

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
