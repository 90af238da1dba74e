// Stand-in for Minecraft: GuiEventListener, anything on a screen that takes input.
package net.minecraft;

public interface class_364 {

    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }
}
