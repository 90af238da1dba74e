// Stand-in for Fabric Loader: the loader's public face.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // In this stub the instance has no game directory and no mods until FabricLoaderImpl.load
        // has run.
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    Collection<ModContainer> getAllMods();

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);
}
