// Stand-in for Minecraft: Util, with the background executor and the opener of files.
package net.minecraft;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });
    private static final Executor BACKGROUND = task -> {
        RUNNING.incrementAndGet();
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    };

    private class_156() {
    }

    public static Executor method_18349() {
        return BACKGROUND;
    }

    public static class_158 method_668() {
        return class_158.INSTANCE;
    }

    /** True when no background task is queued or running. */
    static boolean idle() {
        return RUNNING.get() == 0;
    }

    /** The operating system: opening a file prints "[open] path". */
    public enum class_158 {
        INSTANCE;

        public void method_672(File file) {
            class_310.method_1551().standInPrint("open", file.getPath());
        }
    }
}
