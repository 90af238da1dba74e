// Stand-in for Minecraft: InputConstants, with the unbound key.
package net.minecraft;

public final class class_3675 {
    public static final class_306 field_16237 = new class_306(-1);

    private class_3675() {
    }

    /**
     * Holds a code only, no type.
     */
    public static final class class_306 {
        private final int value;

        class_306(int value) {
            this.value = value;
        }

        public int method_1444() {
            return value;
        }
    }
}
