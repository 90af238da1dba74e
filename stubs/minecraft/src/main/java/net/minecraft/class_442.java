// Stand-in for Minecraft: the title screen, empty but for what mods add to it.
package net.minecraft;

public class class_442 extends class_437 {

    public class_442() {
        super(class_2561.method_43470("Title screen"));
    }
}
