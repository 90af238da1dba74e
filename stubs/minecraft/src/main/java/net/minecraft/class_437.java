// Stand-in for Minecraft: Screen. init lays out the widgets; render draws the lists' rows.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    /** Drops every widget, lays the screen out again and fires the screen-init hooks. */
    protected void method_41843() {
        widgets.clear();
        method_25426();
        field_22787.standInHooks.afterScreenInit(field_22787, this);
    }

    protected <T extends class_364> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_37066(class_364 widget) {
        widgets.remove(widget);
    }

    /** The widgets in the order added; adding to it adds a widget as method_37063 does. */
    public List<class_364> loaderWidgets() {
        return widgets;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_364 widget : widgets) {
            if (widget instanceof class_4280<?> list) {
                list.method_25394(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public void method_25420(class_332 graphics) {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public void method_25432() {
    }
}
