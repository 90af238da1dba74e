// Stand-in for Minecraft: CycleButton, here the on/off kind only; its message reads "label: ON" or "label: OFF".
package net.minecraft;

public class class_5676 extends class_339 {
    private final class_2561 label;
    private final class_5679 onValueChange;
    private boolean value;

    private class_5676(class_2561 label, boolean value, class_5679 onValueChange) {
        super(null);
        this.label = label;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static class_5677 method_32613(boolean initialValue) {
        return new class_5677(initialValue);
    }

    private void setValue(boolean value) {
        this.value = value;
        this.message = class_2561.method_43470(label.getString() + ": " + (value ? "ON" : "OFF"));
    }

    /** A click: the value flips and the callback gets the new one. */
    public void standInPress() {
        setValue(!value);
        onValueChange.onValueChange(this, value);
    }

    public class_2561 standInLabel() {
        return label;
    }

    public static class class_5677 {
        private final boolean initialValue;

        class_5677(boolean initialValue) {
            this.initialValue = initialValue;
        }

        public class_5676 method_32617(int x, int y, int width, int height, class_2561 label, class_5679 onValueChange) {
            return new class_5676(label, initialValue, onValueChange);
        }
    }

    public interface class_5679 {
        void onValueChange(class_5676 button, Boolean value);
    }
}
