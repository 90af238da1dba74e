/*
 * Checks the history file's rules. Entries read back newest first. An entry equal to the newest
 * one apart from its first field is not appended again. Only the latest MAX_ENTRIES (50) are kept,
 * a fresh store on the same directory reads the same list, and clear empties it.
 */
package com.sellenex.crashdoctor.watchdog;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CrashHistoryStoreTest {

    @Test
    void appendSkipsARepeatOfTheNewestKeepsTheLatestFiftyAndClears(@TempDir Path game) {
        CrashHistoryStore store = new CrashHistoryStore(game);
        // The title holds quotes and a backslash, and the last field is null, so the round trip
        // covers escaping and null values.
        CrashHistoryStore.Entry a = new CrashHistoryStore.Entry(1, "crash-a.txt", "Title with \"quotes\" \\ and slash",
                "MEMORY", "HIGH", null);
        CrashHistoryStore.Entry b = new CrashHistoryStore.Entry(2, "crash-b.txt", "B", "UNKNOWN", "LOW", "user");
        store.append(a);
        store.append(b);
        // This entry differs from b only in its first field, so it counts as a repeat of the
        // newest entry and is dropped; b stays as it was.
        store.append(new CrashHistoryStore.Entry(3, "crash-b.txt", "B", "UNKNOWN", "LOW", "user"));
        assertEquals(List.of(b, a), store.read());

        store.append(a);
        // a is kept this time, because only a repeat of the newest entry is skipped. A new store
        // reads all three entries back from disk.
        assertEquals(List.of(a, b, a), new CrashHistoryStore(game).read());

        // Sixty more entries make 63 in all. The newest 50 remain, crash-59 first down to crash-10
        // last, so a, b and crash-0 to crash-9 are dropped.
        for (int i = 0; i < 60; i++) {
            store.append(new CrashHistoryStore.Entry(10 + i, "crash-" + i + ".txt", "T", "UNKNOWN", "LOW", null));
        }
        List<CrashHistoryStore.Entry> entries = store.read();
        assertEquals(CrashHistoryStore.MAX_ENTRIES, entries.size());
        assertEquals("crash-59.txt", entries.get(0).analyzedFile());
        assertEquals("crash-10.txt", entries.get(49).analyzedFile());

        store.clear();
        assertEquals(List.of(), store.read());
    }
}
