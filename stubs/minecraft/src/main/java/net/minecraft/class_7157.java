// Stand-in for Minecraft: the build context handed to command registration.
package net.minecraft;

public class class_7157 {
}
