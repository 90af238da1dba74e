/*
 * Shows recorded crashes from CrashHistoryStore as two-line rows, read once when the list is
 * built. Clicking a row resolves its stored file name to a path under the game directory and
 * passes it to onReanalyze; a name that resolves to nothing is ignored. clearHistory only empties
 * the store, so the caller must rebuild the list to show it.
 */
package com.sellenex.crashdoctor.client;

import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.watchdog.CrashHistoryStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;

import org.jetbrains.annotations.Nullable;

/** Lets the player pick any recorded crash to analyze again. */
public final class CrashHistoryList extends class_4280<CrashHistoryList.Row> {

    /**
     * Local time to the minute; entries with a non-positive timestamp show "?" instead.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneId.systemDefault());

    /**
     * Rooted at the game directory; read once in the constructor and emptied by clearHistory.
     */
    private final CrashHistoryStore store;
    private final Consumer<Path> onReanalyze;

    public CrashHistoryList(class_310 minecraft, int width, int height, int top,
            int bottom, Consumer<Path> onReanalyze) {
        // A row height of 26 fits the two text lines drawn at top + 3 and top + 14.
        super(minecraft, width, height, top, bottom, 26);
        this.onReanalyze = onReanalyze;
        this.store = new CrashHistoryStore(Services.PLATFORM.gameDirectory());
        // Rows are added in the order the store returns them.
        for (CrashHistoryStore.Entry entry : store.read()) {
            this.method_25321(new Row(entry));
        }
    }

    public void clearHistory() {
        store.clear();
    }

    @Override
    public int method_25322() {
        // Example: width 854 gives 340, and width 300 gives 260.
        return Math.min(this.field_22742 - 40, 340);
    }

    @Override
    protected int method_25329() {
        // Places the scrollbar 8 px right of the centred rows: (854 + 340) / 2 + 8 = 605 for width
        // 854.
        return (this.field_22742 + method_25322()) / 2 + 8;
    }

    /**
     * History keeps only file names. crash-reports is searched before logs, then the game directory
     * itself (where the JVM writes hs_err_pid*.log), so a name found in several resolves to the
     * first. The result is null if the name is in none.
     */
    @Nullable
    private static Path resolve(String fileName) {
        Path gameDir = Services.PLATFORM.gameDirectory();
        Path inCrashReports = gameDir.resolve("crash-reports").resolve(fileName);
        if (Files.isRegularFile(inCrashReports)) {
            return inCrashReports;
        }
        Path inLogs = gameDir.resolve("logs").resolve(fileName);
        if (Files.isRegularFile(inLogs)) {
            return inLogs;
        }
        Path inGameDir = gameDir.resolve(fileName);
        return Files.isRegularFile(inGameDir) ? inGameDir : null;
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }

    public final class Row extends class_4280.class_4281<Row> {

        private final CrashHistoryStore.Entry entry;
        private final class_2561 titleLine;
        private final class_2561 detailLine;

        Row(CrashHistoryStore.Entry entry) {
            this.entry = entry;
            this.titleLine = class_2561.method_43470(entry.title());
            // A recorded time of zero or less shows "?" instead of a date.
            String when = entry.epochMs() > 0
                    ? DATE.format(Instant.ofEpochMilli(entry.epochMs())) : "?";
            // The suspect id is appended only when one was recorded.
            String suspect = entry.suspectModId() != null ? "  •  " + entry.suspectModId() : "";
            this.detailLine = class_2561.method_43470(when + "  •  " + entry.analyzedFile() + suspect)
                    .method_27692(class_124.field_1080);
        }

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left, int rowWidth,
                int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.method_27535(CrashHistoryList.this.field_22740.field_1772, titleLine,
                    left + 2, top + 3, 0xFFFFFF);
            graphics.method_27535(CrashHistoryList.this.field_22740.field_1772, detailLine,
                    left + 2, top + 14, 0xAAAAAA);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // The path is resolved at click time, so a file deleted since recording yields false
            // and opens nothing.
            Path file = resolve(entry.analyzedFile());
            if (file != null) {
                CrashHistoryList.this.onReanalyze.accept(file);
                return true;
            }
            return false;
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43469("narrator.select", titleLine);
        }
    }
}
