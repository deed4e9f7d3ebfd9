// Stand-in of the game server's asset store: extra information kept beside a loaded asset.
package com.hypixel.hytale.assetstore;

public final class AssetExtraInfo {
    private AssetExtraInfo() {}

    public static final class Data {
    }
}
