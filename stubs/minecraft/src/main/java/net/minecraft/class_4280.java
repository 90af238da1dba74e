// Stand-in for Minecraft: ObjectSelectionList with its entries. No scrolling: every row is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> implements class_364 {
    protected final class_310 field_22740;
    protected int field_22742;
    private final int top;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private E focused;

    /**
     * Height and bottom are dropped, unlike Minecraft, which keeps them to bound and scroll the
     * list.
     */
    public class_4280(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22740 = client;
        this.field_22742 = width;
        this.top = top;
        this.itemHeight = itemHeight;
    }

    /**
     * Only appends, where Minecraft's list also binds the entry to itself as it adds it.
     */
    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    protected void method_25339() {
        entries.clear();
        selected = null;
        focused = null;
    }

    /** No scrolling: every row is shown. */
    public void method_25307(double amount) {
    }

    public int method_25322() {
        return 220;
    }

    protected int method_25329() {
        return field_22742 / 2 + 124;
    }

    public E method_25334() {
        return selected;
    }

    public void method_25313(E entry) {
        selected = entry;
    }

    protected E method_25336() {
        return focused;
    }

    public List<E> standInRows() {
        return entries;
    }

    /** A click on row index: a row that takes it becomes focused and selected. */
    public void standInClick(int index) {
        E entry = entries.get(index);
        if (entry.method_25402(field_22742 / 2.0, top + index * itemHeight + 2.0, 0)) {
            focused = entry;
            selected = entry;
        }
    }

    /** Each row draws its strings, which the graphics mark with the row's number. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int rowWidth = method_25322();
        int left = (field_22742 - rowWidth) / 2;
        for (int i = 0; i < entries.size(); i++) {
            graphics.row = "row " + (i + 1) + ": ";
            entries.get(i).method_25343(graphics, i, top + 4 + i * itemHeight, left, rowWidth,
                    itemHeight - 4, mouseX, mouseY, false, partialTick);
        }
        graphics.row = "";
    }

    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {

        public abstract void method_25343(class_332 graphics, int index, int top, int left, int width,
                int height, int mouseX, int mouseY, boolean hovering, float partialTick);

        public abstract class_2561 method_37006();
    }
}
