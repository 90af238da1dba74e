// Stand-in for Minecraft: the keyboard handler, which owns the clipboard.
package net.minecraft;

public class class_309 {

    public void method_1455(String text) {
        class_310.method_1551().standInPrint("clipboard", text);
    }
}
