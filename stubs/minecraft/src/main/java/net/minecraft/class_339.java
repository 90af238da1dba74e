// Stand-in for Minecraft: AbstractWidget, with its message and active flag. Positions are not kept: the console shows no layout.
package net.minecraft;

public abstract class class_339 implements class_364 {
    public boolean field_22763 = true;
    protected class_2561 message;

    protected class_339(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }
}
