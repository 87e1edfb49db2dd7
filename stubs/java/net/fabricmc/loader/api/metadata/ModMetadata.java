// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says of a mod.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();
}
