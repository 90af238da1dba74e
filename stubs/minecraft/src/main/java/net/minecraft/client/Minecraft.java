// Stand-in for Minecraft: the client under its Forge names; f_91080_ and f_91074_ follow field_1755 and field_1724.
package net.minecraft.client;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft extends class_310 {
    public class_437 f_91080_;
    public LocalPlayer f_91074_;

    public static Minecraft m_91087_() {
        return (Minecraft) method_1551();
    }

    public void m_91152_(class_437 screen) {
        method_1507(screen);
    }

    @Override
    protected class_746 standInNewPlayer() {
        return new LocalPlayer();
    }

    @Override
    protected void standInSync() {
        f_91080_ = field_1755;
        f_91074_ = (LocalPlayer) field_1724;
    }
}
