// Stand-in for Minecraft: the local player.
package net.minecraft;

public class class_746 {

    public void method_7353(class_2561 message, boolean actionBar) {
        class_310.method_1551().standInChat(message);
    }
}
