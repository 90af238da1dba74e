/*
 * Runs a one-time check the first time a client tick sees a class_442 screen. It marks the state,
 * tells the watchdog that the menu was reached, and then does one of two things. If a saved bisect
 * session loads, it opens a bisect prompt. Otherwise, if the watchdog hands back a pending crash
 * file, it asks a yes/no question whose answer opens the diagnosis screen or goes back. The caller
 * owns TickState and must pass the same instance on every tick.
 */
package com.sellenex.crashdoctor.client;

import com.sellenex.crashdoctor.bisect.BisectSession;
import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Offers to diagnose the previous session's crash once the title screen is reached.
 */
public final class PreviousCrashPrompt {

    /** Client state so the check runs only on the first title-screen visit. */
    public static final class TickState {
        boolean menuSeen;
    }

    private PreviousCrashPrompt() {
    }

    public static void onClientTick(class_310 minecraft, TickState state) {
        // Ticks before a class_442 screen appears do nothing, and once menuSeen is set every later
        // call returns here.
        if (state.menuSeen || !(minecraft.field_1755 instanceof class_442)) {
            return;
        }
        // Set before any screen change, so later ticks cannot start the prompt again even though
        // the current screen is replaced.
        state.menuSeen = true;
        CrashWatchdog.menuReached();

        // A bisect in progress takes priority over the previous-crash prompt.
        Optional<BisectSession> bisect = BisectSession.load(Services.PLATFORM.gameDirectory());
        if (bisect.isPresent()) {
            minecraft.method_1507(new BisectPromptScreen(minecraft.field_1755, bisect.get()));
            return;
        }

        // Only reached when no bisect session loaded, so while a bisect is active the pending
        // crash prompt is not consumed.
        CrashWatchdog.consumePreviousCrashPrompt().ifPresent(crashFile -> {
            // Captured before method_1507 swaps in the dialog, so both answers go back to, or
            // build on, the screen that was showing.
            class_437 titleScreen = minecraft.field_1755;
            minecraft.method_1507(new class_410(
                    accepted -> {
                        if (accepted) {
                            minecraft.method_1507(new CrashDoctorScreen(titleScreen, crashFile));
                        } else {
                            minecraft.method_1507(titleScreen);
                        }
                    },
                    class_2561.method_43471("screen.crash_doctor.previous_crash.title"),
                    class_2561.method_43471("screen.crash_doctor.previous_crash.message")));
        });
    }
}
