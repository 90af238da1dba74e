// Stand-in for Minecraft: KeyMapping under its Forge names.
package net.minecraft.client;

import net.minecraft.class_304;

public class KeyMapping extends class_304 {

    public KeyMapping(String name, int key, String category) {
        super(name, key, category);
    }

    public boolean m_90859_() {
        return method_1436();
    }
}
