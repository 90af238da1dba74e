// Stand-in for Minecraft: the command source; its messages go to chat.
package net.minecraft.commands;

import net.minecraft.class_310;
import net.minecraft.network.chat.Component;

public class CommandSourceStack {

    public void m_243053_(Component message) {
        class_310.method_1551().standInChat(message);
    }
}
