/*
 * Answers the platform queries from FabricLoader's singleton. The loader and game versions come
 * from the mod containers with the ids fabricloader and minecraft. The game directory and the
 * loaded-mod check are passed straight through. installedMods turns each container's metadata into
 * a ModInfo, with the jar path taken from jarOf.
 */
package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.platform.IPlatformHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** The platform queries answered by Fabric Loader. */
public final class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String loaderName() {
        return "Fabric";
    }

    @Override
    public String loaderVersion() {
        return versionOf("fabricloader");
    }

    @Override
    public String minecraftVersion() {
        return versionOf("minecraft");
    }

    @Override
    public Path gameDirectory() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public List<ModInfo> installedMods() {
        // Includes everything getAllMods returns, built-in mods too; jarOf gives those a null jar.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> new ModInfo(mod.getMetadata().getId(), mod.getMetadata().getName(),
                        mod.getMetadata().getVersion().getFriendlyString(), jarOf(mod)))
                .toList();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    private static String versionOf(String modId) {
        // A missing container gives "unknown" instead of an error, so the version methods always
        // return a string.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    /** The jar the mod was loaded from; null for built-in mods and mods loaded from a folder. */
    private static Path jarOf(ModContainer mod) {
        // getPaths may only be asked of a PATH origin.
        if (mod.getOrigin().getKind() != ModOrigin.Kind.PATH) {
            return null;
        }
        // Of a PATH origin's paths, the first one that is not a directory is used; if all of them
        // are folders, the result is null.
        return mod.getOrigin().getPaths().stream().filter(path -> !Files.isDirectory(path)).findFirst().orElse(null);
    }
}
