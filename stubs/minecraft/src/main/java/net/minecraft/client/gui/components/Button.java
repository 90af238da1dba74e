// Stand-in for Minecraft: Button under its Forge names.
package net.minecraft.client.gui.components;

import net.minecraft.class_4185;
import net.minecraft.network.chat.Component;

public class Button extends class_4185 {

    protected Button(Component message, OnPress onPress) {
        super(message, b -> onPress.onPress((Button) b));
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Ignores the bounds, unlike Minecraft's builder.
         */
        public Builder m_252987_(int x, int y, int width, int height) {
            return this;
        }

        public Button m_253136_() {
            return new Button(message, onPress);
        }
    }
}
