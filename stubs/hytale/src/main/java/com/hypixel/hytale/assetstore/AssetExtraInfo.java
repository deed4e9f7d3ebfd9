// Stand-in of the game server's asset store: extra information kept beside a loaded asset.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public final class AssetExtraInfo {
    private AssetExtraInfo() {}

    /** Where the asset was read from. */
    public static final class Data {
        private final Path source;

        public Data(Path source) {
            this.source = source;
        }

        public Path getSource() {
            return source;
        }
    }
}
