/*
 * Shows every mod the platform reports, sorted by display name without regard to case, and narrows
 * the rows to those matching a search string. The constructor sorts the mods once, finds ids that
 * occur more than once, and then calls filter with an empty query so every mod gets a row. Each
 * Row reads the shared duplicateIds set while it is built, so duplicates must be known before any
 * row exists. Rows for duplicated ids get field_1065 formatting and a "duplicate id!" note.
 */
package com.sellenex.crashdoctor.client;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.platform.Services;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;

import org.jetbrains.annotations.Nullable;

/** Scrollable, filterable list of all installed mods, with id collisions flagged. */
public final class InstalledModsList extends class_4280<InstalledModsList.Row> {

    private final List<ModInfo> allMods;
    private final Set<String> duplicateIds;

    public InstalledModsList(class_310 minecraft, int width, int height, int top, int bottom) {
        super(minecraft, width, height, top, bottom, 26);
        // Names are lowercased with Locale.ROOT so the sort order does not depend on the default
        // locale, and toList yields an unmodifiable list that later filters only read.
        this.allMods = Services.PLATFORM.installedMods().stream()
                .sorted(Comparator.comparing(m -> m.displayName().toLowerCase(Locale.ROOT)))
                .toList();
        // This must stay before filter: Row's constructor calls duplicateIds.contains, and if
        // filter ran first the field would still be null and throw a NullPointerException.
        this.duplicateIds = findDuplicates(allMods);
        filter("");
    }

    public void filter(String query) {
        // The query must be non-null. Stripping means an all-blank query becomes empty and matches
        // every mod; for example, " Map " becomes "map", which matches an id like "minimap" or a
        // display name like "World Map".
        String needle = query.strip().toLowerCase(Locale.ROOT);
        method_25339();
        for (ModInfo mod : allMods) {
            // A mod is kept if the needle appears anywhere in its display name or its id, both
            // lowercased the same way as the needle.
            if (needle.isEmpty()
                    || mod.displayName().toLowerCase(Locale.ROOT).contains(needle)
                    || mod.id().toLowerCase(Locale.ROOT).contains(needle)) {
                method_25321(new Row(mod));
            }
        }
        method_25307(0.0);
    }

    @Override
    public int method_25322() {
        // Takes field_22742 minus 40 and caps it at 340, so 300 gives 260 and 500 gives 340.
        return Math.min(this.field_22742 - 40, 340);
    }

    @Override
    protected int method_25329() {
        // Gives the right edge of a method_25322()-wide span centred in field_22742, plus 8; with
        // field_22742 at 500 that is (500 + 340) / 2 + 8 = 428.
        return (this.field_22742 + method_25322()) / 2 + 8;
    }

    /**
     * Counts each id and returns the ones seen more than once, so ids a, b, a give {a}; an empty
     * list gives an empty set.
     */
    private static Set<String> findDuplicates(List<ModInfo> mods) {
        Map<String, Integer> counts = new HashMap<>();
        for (ModInfo mod : mods) {
            counts.merge(mod.id(), 1, Integer::sum);
        }
        Set<String> duplicates = new HashSet<>();
        counts.forEach((id, count) -> {
            if (count > 1) {
                duplicates.add(id);
            }
        });
        return duplicates;
    }

    public @Nullable class_364 method_25399() {
        return super.method_25336();
    }

    /**
     * Builds both text lines once in the constructor, so rendering only draws prebuilt text.
     */
    public final class Row extends class_4280.class_4281<Row> {
        final ModInfo mod;
        private final class_2561 nameLine;
        private final class_2561 detailLine;

        Row(ModInfo mod) {
            this.mod = mod;
            boolean duplicate = duplicateIds.contains(mod.id());
            class_2561 name = class_2561.method_43470(mod.displayName() + " " + mod.version());
            // Only duplicated ids get field_1065 formatting on a copy of the name; other rows keep
            // the plain text.
            this.nameLine = duplicate ? name.method_27661().method_27692(class_124.field_1065) : name;

            // A null jarPath leaves out the jar part, so a line reads "mymod" or "mymod  •
            // mymod-1.2.jar", with "  •  duplicate id!" added for duplicates.
            String jar = mod.jarPath() != null ? mod.jarPath().getFileName().toString() : "";
            this.detailLine = class_2561.method_43470(mod.id() + (jar.isEmpty() ? "" : "  •  " + jar)
                    + (duplicate ? "  •  duplicate id!" : ""))
                    .method_27692(duplicate ? class_124.field_1065 : class_124.field_1080);
        }

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left, int rowWidth,
                int rowHeight, int mouseX, int mouseY, boolean hovering, float partialTick) {
            graphics.method_27535(field_22740.field_1772, nameLine, left + 2, top + 3, 0xFFFFFF);
            graphics.method_27535(field_22740.field_1772, detailLine, left + 2, top + 14, 0xAAAAAA);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Any click, whatever the button, passes this row to method_25313 and reports the
            // click as handled.
            InstalledModsList.this.method_25313(this);
            return true;
        }

        @Override
        public class_2561 method_37006() {
            return class_2561.method_43469("narrator.select", nameLine);
        }
    }
}
