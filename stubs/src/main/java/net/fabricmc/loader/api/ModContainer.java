// Stand-in for Fabric Loader's ModContainer: a loaded mod, whose root path is the root of its jar's file system.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

public interface ModContainer {
    List<Path> getRootPaths();
}
