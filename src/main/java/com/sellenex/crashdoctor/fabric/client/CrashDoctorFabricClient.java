/*
 * Fabric client entrypoint that connects the watchdog and Crash Doctor screens to Fabric events.
 * It installs and initializes the watchdog and adds a button to each class_442 screen. It
 * registers a hotkey, and at the end of each client tick it runs the previous-crash check and
 * opens the screen for each pending key press. Joining a world and client shutdown are reported to
 * the watchdog, and a "crashdoctor" client command opens the screen, with "rules reload" reloading
 * rules from the game directory.
 */
package com.sellenex.crashdoctor.fabric.client;

import com.sellenex.crashdoctor.client.CrashDoctorScreen;
import com.sellenex.crashdoctor.client.PreviousCrashPrompt;
import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.rules.RuleSet;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_442;

public final class CrashDoctorFabricClient implements ClientModInitializer {

    /**
     * Null until onInitializeClient assigns it; the tick handler reads it only after registration,
     * inside the same method.
     */
    private static class_304 openKey;

    /**
     * One TickState per entrypoint instance, reused on every tick so the previous-crash check
     * happens once.
     */
    private final PreviousCrashPrompt.TickState promptState = new PreviousCrashPrompt.TickState();

    @Override
    public void onInitializeClient() {
        // install runs before clientInit here; the pre-launch entrypoint also calls install.
        CrashWatchdog.install();
        CrashWatchdog.clientInit();

        // Crash Doctor button on the title screen
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_442) {
                // A 98x20 button at (4, 4) that opens CrashDoctorScreen with the title screen as
                // its parent.
                class_4185 button = class_4185.method_46430(
                                class_2561.method_43471("screen.crash_doctor.title"),
                                b -> client.method_1507(new CrashDoctorScreen(screen)))
                        .method_46434(4, 4, 98, 20)
                        .method_46431();
                // Added each time a class_442 screen finishes init, through Screens.getButtons.
                Screens.getButtons(screen).add(button);
            }
        });

        // hotkey (unbound by default)
        openKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.crash_doctor.open", class_3675.field_16237.method_1444(),
                "key.categories.crash_doctor"));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            PreviousCrashPrompt.onClientTick(client, promptState);
            // Loops while method_1436 returns true, so one tick can open the screen more than
            // once.
            while (openKey.method_1436()) {
                client.method_1507(new CrashDoctorScreen(client.field_1755));
            }
        });

        // joining a world is reported to the watchdog
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> CrashWatchdog.worldJoined());

        // cleanShutdown is called only from CLIENT_STOPPING.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CrashWatchdog.cleanShutdown());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("crashdoctor")
                        .executes(ctx -> openScreen())
                        .then(ClientCommandManager.literal("analyze").executes(ctx -> openScreen()))
                        .then(ClientCommandManager.literal("rules")
                                .then(ClientCommandManager.literal("reload").executes(ctx -> {
                                    // Feedback shows the number of loaded rules and of problems,
                                    // and then each problem on its own indented line in field_1065
                                    // formatting.
                                    RuleSet.LoadResult result = RuleSet.reload(Services.PLATFORM.gameDirectory());
                                    ctx.getSource().sendFeedback(class_2561.method_43469("command.crash_doctor.rules_reloaded",
                                            result.rules().size(), result.problems().size()));
                                    for (String problem : result.problems()) {
                                        ctx.getSource().sendFeedback(class_2561.method_43470("  " + problem)
                                                .method_27692(class_124.field_1065));
                                    }
                                    // Returning 1 reports success to Brigadier.
                                    return 1;
                                })))));
    }

    /**
     * Shared by the bare command and "analyze"; it always returns 1, and the screen opens through
     * minecraft.execute rather than a direct method_1507 call.
     */
    private static int openScreen() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1724 != null) {
            // Only sent when field_1724 is non-null; the screen opens either way.
            minecraft.field_1724.method_7353(class_2561.method_43471("command.crash_doctor.opening"), true);
        }
        minecraft.execute(() -> minecraft.method_1507(new CrashDoctorScreen(minecraft.field_1755)));
        return 1;
    }
}
