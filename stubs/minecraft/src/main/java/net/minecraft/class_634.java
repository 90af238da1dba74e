// Stand-in for Minecraft: the client's connection to a world.
package net.minecraft;

public class class_634 {
}
