// Stand-in for Minecraft: GuiGraphics. It records each string drawn, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    String row = "";

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        draw(text.getString());
    }

    public void method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        draw(text.getString());
    }

    void draw(String text) {
        drawn.add(row + text);
    }
}
