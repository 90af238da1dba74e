// Stand-in for Forge: one discovered mod; filePath is the jar or folder holding its mods.toml, null for built-ins.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

public record ModInfo(String modId, String displayName, String version, Path filePath) {
}
