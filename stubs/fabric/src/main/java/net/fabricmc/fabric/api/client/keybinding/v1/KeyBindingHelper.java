// Stand-in for Fabric API: key binding registration (the stand-in key mapping registers itself).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        return keyBinding;
    }
}
