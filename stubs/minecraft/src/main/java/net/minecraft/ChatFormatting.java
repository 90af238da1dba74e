// Stand-in for Minecraft: ChatFormatting under its Forge names, the formattings the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD
}
