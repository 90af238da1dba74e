/*
 * Answers the platform queries from FMLLoader's static state: versions from versionInfo, the game
 * path from getGamePath, and mods from the loading mod list. Each entry in that list becomes a
 * ModInfo carrying its file path.
 */
package com.sellenex.crashdoctor.forge;

import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.platform.IPlatformHelper;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLLoader;

/** IPlatformHelper over Forge's loader; named in the Forge jar's META-INF/services file. */
public final class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public String loaderName() {
        return "Forge";
    }

    @Override
    public String loaderVersion() {
        return FMLLoader.versionInfo().forgeVersion();
    }

    @Override
    public String minecraftVersion() {
        return FMLLoader.versionInfo().mcVersion();
    }

    @Override
    public Path gameDirectory() {
        return FMLLoader.getGamePath();
    }

    @Override
    public List<ModInfo> installedMods() {
        return FMLLoader.getLoadingModList().stream()
                .map(mod -> new ModInfo(mod.modId(), mod.displayName(), mod.version(), mod.filePath()))
                .toList();
    }

    @Override
    public boolean isModLoaded(String modId) {
        // Scans the whole loading mod list on every call and matches ids exactly and
        // case-sensitively.
        return FMLLoader.getLoadingModList().stream().anyMatch(mod -> mod.modId().equals(modId));
    }
}
