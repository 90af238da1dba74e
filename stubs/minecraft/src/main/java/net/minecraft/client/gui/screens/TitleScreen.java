// Stand-in for Minecraft: the title screen under its Forge name.
package net.minecraft.client.gui.screens;

import net.minecraft.class_442;

public class TitleScreen extends class_442 {
}
