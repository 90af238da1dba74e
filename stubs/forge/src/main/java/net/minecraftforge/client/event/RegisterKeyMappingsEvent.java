// Stand-in for Forge: posted on the mod bus for mods to register their key mappings.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent {
    /** The game's key list is by name and filled by the KeyMapping constructor, so this adds nothing. */
    public void register(KeyMapping mapping) {
    }
}
