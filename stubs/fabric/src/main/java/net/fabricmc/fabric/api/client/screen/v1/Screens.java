// Stand-in for Fabric API: access to a screen's widgets.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** The screen's live widget list: adding to it adds a widget to the screen. */
    public static List<class_364> getButtons(class_437 screen) {
        return screen.loaderWidgets();
    }
}
