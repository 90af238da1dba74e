// Stand-in for Minecraft: ConfirmScreen with a title, a wrapped message, Yes and No.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Lays out as Minecraft's ConfirmScreen does, but positions and colors go only to stub methods
 * that ignore them.
 */
public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message;
    private class_5489 label = class_5489.field_26528;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        label = class_5489.method_30890(field_22793, message, field_22789 - 50);
        int y = field_22790 / 6 + 96;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.yes"), b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.no"), b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        label.method_30888(graphics, field_22789 / 2, 90);
    }
}
