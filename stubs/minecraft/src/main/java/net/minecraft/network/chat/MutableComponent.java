// Stand-in for Minecraft: MutableComponent under its Forge names, a class_5250.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.class_5250;

public class MutableComponent extends class_5250 implements Component {

    MutableComponent(String literal, String key, Object... args) {
        super(literal, key, args);
    }

    /** Styles are not kept: the console shows text only. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        return this;
    }
}
