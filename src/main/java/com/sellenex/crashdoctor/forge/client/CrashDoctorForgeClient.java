/*
 * Connects client-side events to the crash watchdog and to three ways of opening
 * CrashDoctorScreen: a title-screen button, a key mapping and the crashdoctor client command. init
 * installs the watchdog first, then subscribes the key-mapping handler on the mod event bus and
 * all other handlers on the Forge game bus. openKey is created by one handler and polled by the
 * tick handler, so it stays null until key registration has fired. Each end-of-tick call also
 * passes the same PROMPT_STATE to PreviousCrashPrompt, which lets that prompt carry state from one
 * tick to the next.
 */
package com.sellenex.crashdoctor.forge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.sellenex.crashdoctor.client.CrashDoctorScreen;
import com.sellenex.crashdoctor.client.PreviousCrashPrompt;
import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.rules.RuleSet;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Client-side UI wiring - pure event subscription, no UI logic.
 */
public final class CrashDoctorForgeClient {

    /**
     * Null until onRegisterKeyMappings runs; onClientTick checks for null before polling it.
     */
    private static KeyMapping openKey;
    /**
     * One instance shared by every tick call, so state held by the prompt lasts across ticks.
     */
    private static final PreviousCrashPrompt.TickState PROMPT_STATE =
            new PreviousCrashPrompt.TickState();

    /**
     * Never instantiated; all members are static.
     */
    private CrashDoctorForgeClient() {
    }

    public static void init(IEventBus modEventBus) {
        // The watchdog is installed and set up for the client before any listener is registered.
        CrashWatchdog.install();
        CrashWatchdog.clientInit();

        // Key mapping registration arrives on the mod event bus, so only this listener goes there.
        modEventBus.addListener(CrashDoctorForgeClient::onRegisterKeyMappings);
        MinecraftForge.EVENT_BUS.addListener(CrashDoctorForgeClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(CrashDoctorForgeClient::onRegisterClientCommands);
        MinecraftForge.EVENT_BUS.addListener(CrashDoctorForgeClient::onLoggingIn);
        MinecraftForge.EVENT_BUS.addListener(CrashDoctorForgeClient::onGameShuttingDown);
        MinecraftForge.EVENT_BUS.addListener(CrashDoctorForgeClient::onScreenInit);
    }

    // -------------------------------------------------------------------------
    // Entry-point button on the title screen
    // -------------------------------------------------------------------------

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only TitleScreen gets the button; the bound title is passed to the new CrashDoctorScreen
        // when the button is used.
        if (event.getScreen() instanceof TitleScreen title) {
            event.addListener(
                    Button.m_253074_(Component.m_237115_("screen.crash_doctor.title"),
                                    button -> Minecraft.m_91087_().m_91152_(new CrashDoctorScreen(title)))
                            .m_252987_(4, 4, 98, 20)
                            .m_253136_());
        }
    }

    // -------------------------------------------------------------------------
    // Keybinding
    // -------------------------------------------------------------------------

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // The key is created here rather than in a field initializer, so the tick handler cannot
        // see it before this event.
        openKey = new KeyMapping(
                "key.crash_doctor.open",
                InputConstants.f_84822_.m_84873_(),
                "key.categories.crash_doctor"
        );
        // Registration stores the key mapping in the event so the game can bind it.
        event.register(openKey);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events arrive in more than one phase; returning on any phase but END keeps the work
        // to once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        PreviousCrashPrompt.onClientTick(mc, PROMPT_STATE);

        if (openKey != null) {
            // Each time this returns true, a new CrashDoctorScreen is built with the current
            // screen as its argument.
            while (openKey.m_90859_()) {
                mc.m_91152_(new CrashDoctorScreen(mc.f_91080_));
            }
        }
    }

    private static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Tells the watchdog a world connection has started.
        CrashWatchdog.worldJoined();
    }

    private static void onGameShuttingDown(GameShuttingDownEvent event) {
        // Tells the watchdog the shutdown was orderly.
        CrashWatchdog.cleanShutdown();
    }

    // -------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Both "crashdoctor" and "crashdoctor analyze" run openScreen; "crashdoctor rules reload"
        // reloads rules from the game directory.
        event.getDispatcher().register(Commands.<CommandSourceStack>m_82127_("crashdoctor")
                                .executes(ctx -> openScreen())
                                .then(Commands.<CommandSourceStack>m_82127_("analyze")
                                        .executes(ctx -> openScreen()))
                                .then(Commands.<CommandSourceStack>m_82127_("rules")
                                        .then(Commands.<CommandSourceStack>m_82127_("reload")
                                                .executes(ctx -> {
                                                    RuleSet.LoadResult result = RuleSet.reload(
                                                            Services.PLATFORM.gameDirectory());
                                                    // One summary line with both counts goes first, for
                                                    // example 12 rules and 2 problems, then each problem
                                                    // follows on its own gold line with a two-space
                                                    // indent.
                                                    ctx.getSource().m_243053_(Component.m_237110_(
                                                            "command.crash_doctor.rules_reloaded",
                                                            result.rules().size(),
                                                            result.problems().size()));
                                                    for (String problem : result.problems()) {
                                                        ctx.getSource().m_243053_(Component.m_237113_("  " + problem)
                                                                .m_130940_(ChatFormatting.GOLD));
                                                    }
                                                    // The reload handler always returns 1, even when
                                                    // problems were reported.
                                                    return 1;
                                                }))));
    }

    private static int openScreen() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player, the chat notice is skipped but the screen still opens.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_("command.crash_doctor.opening"), true);
        }
        // The screen is opened through mc.execute instead of directly inside the command callback.
        mc.execute(() -> mc.m_91152_(new CrashDoctorScreen(mc.f_91080_)));
        return 1;
    }
}
