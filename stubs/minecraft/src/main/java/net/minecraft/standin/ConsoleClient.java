// Stand-in for Minecraft: the console that runs the client in place of a window.
package net.minecraft.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_5676;

/**
 * Runs the client on standard input and output. It shows the title screen, ticks once and prints
 * the screen; then for each input line it acts, ticks and prints the screen again.
 *
 * <p>Input lines:
 * <pre>
 * click &lt;label&gt;   clicks the first active button or toggle whose label is &lt;label&gt;
 *                  (a toggle matches by its label alone or with ": ON" / ": OFF")
 * row &lt;n&gt;         clicks row n (from 1) of the first list on the screen
 * type &lt;text&gt;     sets the text (trimmed) of the first edit box on the screen, firing its responder
 * press &lt;name&gt;    presses the key mapping of that name once
 * /&lt;command&gt;      runs a client command through the loader's hook
 * join             enters a world: the player and connection exist, the screen closes, join hooks fire
 * quit             (or end of input) fires the stopping hooks and returns
 * </pre>
 *
 * <p>A tick runs the work queued with execute() and waits for the background executor until both
 * are idle, then fires the start-tick and end-tick hooks, then runs queued work again.
 *
 * <p>Output, each screen after its tick:
 * <pre>
 * === &lt;screen title&gt; ===        or "=== no screen ===" in a world with no screen open
 * text: &lt;string&gt;                each string the screen drew, in draw order; strings drawn by a
 *                               list row read "text: row &lt;n&gt;: &lt;string&gt;"
 * button: &lt;label&gt;               each widget in the order added; " (inactive)" is appended when
 * toggle: &lt;label&gt;: ON|OFF       the widget is inactive
 * edit: &lt;label&gt;: &lt;text&gt;
 * list: &lt;n&gt; rows                 with ", row &lt;n&gt; selected" when a row is selected
 * </pre>
 * Between screens, as they happen: "[chat] &lt;text&gt;" for chat, command feedback and messages to the
 * player (including "[chat] Unknown command: /&lt;line&gt;"), "[clipboard] &lt;line&gt;" for each line
 * copied, "[open] &lt;path&gt;" for each file or folder the game is asked to open, and
 * "[console] &lt;problem&gt;" for input it cannot act on.
 */
public final class ConsoleClient {

    /** What a loader hooks into the client. */
    public interface Hooks {
        default void afterScreenInit(class_310 client, class_437 screen) {
        }

        default void startTick(class_310 client) {
        }

        default void endTick(class_310 client) {
        }

        default void joined(class_310 client) {
        }

        default void stopping(class_310 client) {
        }

        /** line is the command without its slash; false when there is no such command. */
        default boolean command(class_310 client, String line) {
            return false;
        }
    }

    private ConsoleClient() {
    }

    public static void run(class_310 client, class_437 titleScreen, Hooks hooks, BufferedReader in, PrintStream out) {
        client.standInHooks = hooks;
        client.standInOut = out;
        client.standInTitleScreen = titleScreen;
        client.method_1507(titleScreen);
        tick(client, hooks);
        print(client.field_1755, out);
        try {
            for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
                act(client, hooks, line, out);
                tick(client, hooks);
                print(client.field_1755, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        hooks.stopping(client);
    }

    private static void tick(class_310 client, Hooks hooks) {
        client.standInDrain();
        hooks.startTick(client);
        hooks.endTick(client);
        client.standInDrain();
    }

    private static void act(class_310 client, Hooks hooks, String line, PrintStream out) {
        line = line.strip();
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).strip();
        class_437 screen = client.field_1755;
        if (line.isEmpty()) {
            return;
        } else if (word.startsWith("/")) {
            if (!hooks.command(client, line.substring(1))) {
                client.standInChat(class_2561.method_43470("Unknown command: " + line));
            }
        } else if (word.equals("join")) {
            client.standInJoin();
        } else if (word.equals("press")) {
            if (!class_304.standInPress(rest)) {
                out.println("[console] no key mapping named " + rest);
            }
        } else if (screen == null) {
            out.println("[console] no screen for: " + line);
        } else if (word.equals("click")) {
            for (class_364 widget : screen.loaderWidgets()) {
                if (widget instanceof class_4185 button && button.field_22763
                        && button.method_25369().getString().equals(rest)) {
                    button.standInPress();
                    return;
                }
                if (widget instanceof class_5676 toggle && toggle.field_22763
                        && (toggle.standInLabel().getString().equals(rest)
                                || toggle.method_25369().getString().equals(rest))) {
                    toggle.standInPress();
                    return;
                }
            }
            out.println("[console] no active button labelled " + rest);
        } else if (word.equals("type")) {
            for (class_364 widget : screen.loaderWidgets()) {
                if (widget instanceof class_342 box) {
                    box.method_1852(rest);
                    return;
                }
            }
            out.println("[console] no edit box");
        } else if (word.equals("row")) {
            for (class_364 widget : screen.loaderWidgets()) {
                if (widget instanceof class_4280<?> list) {
                    int n = rest.matches("\\d{1,9}") ? Integer.parseInt(rest) : 0;
                    if (n < 1 || n > list.standInRows().size()) {
                        out.println("[console] no row " + rest);
                    } else {
                        list.standInClick(n - 1);
                    }
                    return;
                }
            }
            out.println("[console] no list");
        } else {
            out.println("[console] unknown input: " + line);
        }
    }

    private static void print(class_437 screen, PrintStream out) {
        if (screen == null) {
            out.println("=== no screen ===");
            return;
        }
        out.println("=== " + screen.method_25440().getString() + " ===");
        class_332 graphics = new class_332();
        screen.method_25394(graphics, -1, -1, 0f);
        graphics.drawn.forEach(text -> out.println("text: " + text));
        for (class_364 widget : screen.loaderWidgets()) {
            if (widget instanceof class_339 w) {
                String inactive = w.field_22763 ? "" : " (inactive)";
                if (w instanceof class_4185) {
                    out.println("button: " + w.method_25369().getString() + inactive);
                } else if (w instanceof class_5676) {
                    out.println("toggle: " + w.method_25369().getString() + inactive);
                } else if (w instanceof class_342 box) {
                    out.println("edit: " + w.method_25369().getString() + ": " + box.method_1882() + inactive);
                }
            } else if (widget instanceof class_4280<?> list) {
                int selected = list.standInRows().indexOf(list.method_25334());
                out.println("list: " + list.standInRows().size() + " rows"
                        + (selected < 0 ? "" : ", row " + (selected + 1) + " selected"));
            }
        }
        out.flush();
    }
}
