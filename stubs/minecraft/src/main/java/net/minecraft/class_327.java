// Stand-in for Minecraft: the font. Fixed width: every character is 6 px wide (see class_5489).
package net.minecraft;

public class class_327 {
}
