// Stand-in for Minecraft: the client. One instance; its screen, player, connection and task queue.
package net.minecraft;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.standin.ConsoleClient;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    private class_634 connection;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Set by the console: the screen shown for setScreen(null) outside a world, the hooks, the output. */
    public class_437 standInTitleScreen;
    public ConsoleClient.Hooks standInHooks = new ConsoleClient.Hooks() { };
    public PrintStream standInOut = System.out;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Queues work for the client thread; the console runs it on its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_634 method_1562() {
        return connection;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1724 == null) {
            screen = standInTitleScreen;
        }
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        standInSync();
        if (screen != null) {
            screen.method_25423(this, 427, 240);
        }
    }

    /** Enters a world: a player and a connection exist, the screen closes, the join hooks fire. */
    public void standInJoin() {
        field_1724 = standInNewPlayer();
        connection = new class_634();
        method_1507(null);
        standInHooks.joined(this);
    }

    protected class_746 standInNewPlayer() {
        return new class_746();
    }

    /** Called whenever the screen or the player changed. */
    protected void standInSync() {
    }

    /** Runs queued work until it and the background executor are idle. */
    public void standInDrain() {
        while (true) {
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            if (class_156.idle() && tasks.isEmpty()) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void standInChat(class_2561 message) {
        standInPrint("chat", message.getString());
    }

    /** Prints text on the console, each line as "[tag] line". */
    public void standInPrint(String tag, String text) {
        for (String line : text.split("\n")) {
            standInOut.println("[" + tag + "] " + line);
        }
    }
}
