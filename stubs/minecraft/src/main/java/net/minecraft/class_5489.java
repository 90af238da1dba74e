// Stand-in for Minecraft: MultiLineLabel. Wraps at word breaks and newlines, 6 px a character.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5489 {
    public static final class_5489 field_26528 = new class_5489(List.of());
    private final List<String> lines;

    private class_5489(List<String> lines) {
        this.lines = lines;
    }

    public static class_5489 method_30890(class_327 font, class_2561 text, int width) {
        int columns = Math.max(1, width / 6);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // A word wider than the line stays whole on its own line, whereas Minecraft's font
                // splitter breaks it.
                if (line.length() > 0 && line.length() + 1 + word.length() > columns) {
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return new class_5489(lines);
    }

    public void method_30888(class_332 graphics, int centerX, int y) {
        lines.forEach(graphics::draw);
    }

    public void method_30893(class_332 graphics, int x, int y, int lineHeight, int color) {
        lines.forEach(graphics::draw);
    }

    public int method_30887() {
        return lines.size();
    }
}
