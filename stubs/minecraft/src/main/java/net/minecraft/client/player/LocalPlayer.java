// Stand-in for Minecraft: the local player under its Forge names.
package net.minecraft.client.player;

import net.minecraft.class_746;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends class_746 {

    public void m_5661_(Component message, boolean actionBar) {
        method_7353(message, actionBar);
    }
}
