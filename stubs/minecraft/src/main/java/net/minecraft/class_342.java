// Stand-in for Minecraft: EditBox; setting its value fires the responder.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Holds the value with no length limit or filter, unlike Minecraft's EditBox.
 */
public class class_342 extends class_339 {
    private String value = "";
    private Consumer<String> responder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(message);
    }

    public void method_1863(Consumer<String> responder) {
        this.responder = responder;
    }

    public void method_1852(String value) {
        this.value = value;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public String method_1882() {
        return value;
    }
}
