// Stand-in for Fabric's launcher: loads the mods of <gameDir>, runs their preLaunch, main and client
// entrypoints, then the console client with the Fabric API events wired to its hooks.
package net.fabricmc.loader.launch;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_7157;
import net.minecraft.standin.ConsoleClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.load(Path.of(args[0]));
        for (PreLaunchEntrypoint entrypoint : loader.getEntrypoints("preLaunch", PreLaunchEntrypoint.class)) {
            entrypoint.onPreLaunch();
        }
        for (ModInitializer entrypoint : loader.getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }

        class_310 client = new class_310();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Fabric API fires this registration when the client receives a server's command tree on
        // joining a world. This stub fires it once, before the console starts.
        ClientCommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, new class_7157()));
        FabricClientCommandSource source = client::standInChat;
        ConsoleClient.run(client, new class_442(), new ConsoleClient.Hooks() {
            @Override
            public void afterScreenInit(class_310 c, class_437 screen) {
                ScreenEvents.AFTER_INIT.fire(l -> l.afterInit(c, screen, screen.field_22789, screen.field_22790));
            }

            @Override
            public void endTick(class_310 c) {
                ClientTickEvents.END_CLIENT_TICK.fire(l -> l.onEndTick(c));
            }

            @Override
            public void joined(class_310 c) {
                // Fabric API gives JOIN listeners a PacketSender, but this stub passes null, so a
                // listener must not use its sender.
                ClientPlayConnectionEvents.JOIN.fire(l -> l.onPlayReady(c.method_1562(), null, c));
            }

            @Override
            public void stopping(class_310 c) {
                ClientLifecycleEvents.CLIENT_STOPPING.fire(l -> l.onClientStopping(c));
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
}
