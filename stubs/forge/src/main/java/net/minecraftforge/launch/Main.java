// Stand-in for Forge's launcher: loads the mods of <gameDir>, constructs the @Mod class of crash_doctor
// on the client, posts the registration events, then runs the console client with the game bus
// events wired to its hooks.
package net.minecraftforge.launch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.standin.ConsoleClient;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public final class Main {
    private static final String MOD_ID = "crash_doctor";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLLoader.load(Path.of(args[0]));
        ModInfo mod = FMLLoader.getLoadingModList().stream()
                .filter(m -> m.modId().equals(MOD_ID) && m.filePath() != null).findFirst()
                .orElseThrow(() -> new IllegalStateException("No mods.toml on the classpath declares " + MOD_ID));
        // Forge constructs the @Mod class of every loaded mod. This launcher constructs only the
        // one for crash_doctor, and it fails if no mods.toml declares it.
        modClass(mod.filePath()).getDeclaredConstructor().newInstance();

        IEventBus bus = MinecraftForge.EVENT_BUS;
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Forge posts this event when the client receives a server's command tree. Here it is
        // posted once, before the console starts, into one dispatcher shared by all console lines.
        bus.post(new RegisterClientCommandsEvent(dispatcher));

        Minecraft client = new Minecraft();
        CommandSourceStack source = new CommandSourceStack();
        ConsoleClient.run(client, new TitleScreen(), new ConsoleClient.Hooks() {
            @Override
            public void afterScreenInit(class_310 c, class_437 screen) {
                bus.post(new ScreenEvent.Init.Post(screen));
            }

            @Override
            public void startTick(class_310 c) {
                bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            }

            @Override
            public void endTick(class_310 c) {
                bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }

            @Override
            public void joined(class_310 c) {
                bus.post(new ClientPlayerNetworkEvent.LoggingIn());
            }

            @Override
            public void stopping(class_310 c) {
                bus.post(new GameShuttingDownEvent());
            }

            @Override
            public boolean command(class_310 c, String line) {
                try {
                    dispatcher.execute(line, source);
                    return true;
                } catch (CommandSyntaxException e) {
                    return false;
                }
            }
        }, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /** The class annotated @Mod(MOD_ID) in the jar or folder, found by the annotation's name in its class file. */
    private static Class<?> modClass(Path root) throws IOException, ClassNotFoundException {
        try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            Path top = jar == null ? root : jar.getPath("/");
            List<Path> classes;
            try (Stream<Path> files = Files.walk(top)) {
                classes = files.filter(f -> f.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                // Forge finds @Mod classes from its annotation scan data. Here a class file
                // qualifies when its bytes contain the annotation's descriptor, and the loaded
                // class's annotation value is then checked.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                        .contains("Lnet/minecraftforge/fml/common/Mod;")) {
                    String path = top.relativize(file).toString();
                    Class<?> type = Class.forName(path.substring(0, path.length() - 6)
                            .replace(top.getFileSystem().getSeparator(), "."), false, Main.class.getClassLoader());
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(MOD_ID)) {
                        return type;
                    }
                }
            }
        }
        throw new IllegalStateException("No class annotated @Mod(\"" + MOD_ID + "\") in " + root);
    }
}
