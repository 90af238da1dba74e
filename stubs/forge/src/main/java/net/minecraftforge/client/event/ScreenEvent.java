// Stand-in for Forge: screen events.
package net.minecraftforge.client.event;

import net.minecraft.class_364;
import net.minecraft.class_437;

public class ScreenEvent {
    private final class_437 screen;

    public ScreenEvent(class_437 screen) {
        this.screen = screen;
    }

    public class_437 getScreen() {
        return screen;
    }

    public static final class Init {
        private Init() {
        }

        /** Posted on the game bus after a screen has built its own widgets. */
        public static class Post extends ScreenEvent {
            public Post(class_437 screen) {
                super(screen);
            }

            /** Adds a widget to the screen, as the screen's own widgets are added. */
            public void addListener(class_364 listener) {
                getScreen().loaderWidgets().add(listener);
            }
        }
    }
}
