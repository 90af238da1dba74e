// Stand-in for Fabric Loader: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    enum Kind { PATH, UNKNOWN }

    Kind getKind();

    /** The jars or folders the mod came from; only for {@link Kind#PATH}. */
    List<Path> getPaths();
}
