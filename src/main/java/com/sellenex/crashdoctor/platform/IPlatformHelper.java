/*
 * Abstracts loader-specific queries: the loader and game versions, the game directory, the
 * installed mod list, and checks for whether a mod id is loaded.
 */
package com.sellenex.crashdoctor.platform;

import com.sellenex.crashdoctor.model.ModInfo;

import java.nio.file.Path;
import java.util.List;

public interface IPlatformHelper {
    String loaderName();
    String loaderVersion();
    String minecraftVersion();
    Path gameDirectory();
    List<ModInfo> installedMods();
    boolean isModLoaded(String modId);
}
