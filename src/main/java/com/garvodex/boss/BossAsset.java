/*
 * Describes one boss definition, loaded as a JSON asset keyed by a string id. Its top-level codec
 * wraps a base codec that reads only the BossBar block. The wrapper stores the asset key into the
 * id and keeps the asset store's extra data. The nested codecs decode the bar's name, color, title
 * image, radii and optional music. The plugin sets the shared store once through the static
 * setter, and lookups go through getAssetMap.
 */
package com.garvodex.boss;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class BossAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BossAsset>> {
    private AssetExtraInfo.Data extraData;
    private String id;
    private BossBarConfig bossBar;

    /**
     * This is null until setAssetStore is called. getAssetMap returns null in that case rather
     * than throwing.
     */
    private static AssetStore<String, BossAsset, DefaultAssetMap<String, BossAsset>> ASSET_STORE;

    @Override
    public String getId() {
        return id;
    }

    public BossBarConfig getBossBar() {
        return bossBar;
    }

    public static AssetStore<String, BossAsset, DefaultAssetMap<String, BossAsset>> getAssetStore() {
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, BossAsset> getAssetMap() {
        return ASSET_STORE == null ? null : ASSET_STORE.getAssetMap();
    }

    public static void setAssetStore(AssetStore<String, BossAsset, DefaultAssetMap<String, BossAsset>> store) {
        ASSET_STORE = store;
    }

    /**
     * BossBar config block.
     * {@link #showRadius}/{@link #hideRadius} are configured as plain radii
     * but exposed squared for comparison against squared distances.
     */
    public static final class BossBarConfig {
        /**
         * Field initialisers give these starting values before decoding. The name color starts as
         * a red hex string, and the text fields start empty.
         */
        private String displayName = "";
        private String nameColor = "#cc3333";
        private String titleImage = "";
        private float showRadius;
        private float hideRadius;
        /**
         * This has no initialiser, so it is null unless the codec sets it. Callers of getMusic
         * must handle null.
         */
        private MusicConfig music;

        public String getDisplayName() { return displayName; }
        public String getNameColor() { return nameColor; }
        public String getTitleImage() { return titleImage; }
        /**
         * The radius is cast to double before multiplying, so the square is computed in double
         * precision. For example, a ShowRadius of 32 gives 1024.0, which can be compared directly
         * with a squared distance.
         */
        public double getShowRadiusSq() { return (double) showRadius * showRadius; }
        public double getHideRadiusSq() { return (double) hideRadius * hideRadius; }
        public MusicConfig getMusic() { return music; }

        public static final BuilderCodec<BossBarConfig> CODEC = BuilderCodec.builder(BossBarConfig.class, BossBarConfig::new)
                .addField(new KeyedCodec<>("DisplayName", Codec.STRING),
                        (o, v) -> o.displayName = v, o -> o.displayName)
                .addField(new KeyedCodec<>("NameColor", Codec.STRING),
                        (o, v) -> o.nameColor = v, o -> o.nameColor)
                .addField(new KeyedCodec<>("TitleImage", Codec.STRING),
                        (o, v) -> o.titleImage = v, o -> o.titleImage)
                .addField(new KeyedCodec<>("ShowRadius", Codec.FLOAT),
                        (o, v) -> o.showRadius = v, o -> o.showRadius)
                .addField(new KeyedCodec<>("HideRadius", Codec.FLOAT),
                        (o, v) -> o.hideRadius = v, o -> o.hideRadius)
                .addField(new KeyedCodec<>("Music", MusicConfig.CODEC),
                        (o, v) -> o.music = v, o -> o.music)
                .build();
    }

    /**
     * Per-boss music config. Only an AmbienceFX id is supported.
     */
    public static final class MusicConfig {
        private String ambienceFx = "";

        /** True if an AmbienceFX is set. */
        public boolean isEnabled() { return ambienceFx != null && !ambienceFx.isEmpty(); }

        public String getAmbienceFx() { return ambienceFx; }

        public static final BuilderCodec<MusicConfig> CODEC = BuilderCodec.builder(MusicConfig.class, MusicConfig::new)
                .addField(new KeyedCodec<>("AmbienceFX", Codec.STRING),
                        (o, v) -> o.ambienceFx = v, o -> o.ambienceFx)
                .build();
    }

    /**
     * The id is not read from the JSON body. The wrapping codec below supplies it from the asset
     * key.
     */
    private static final BuilderCodec<BossAsset> BASE_CODEC = BuilderCodec.builder(BossAsset.class, BossAsset::new)
            .addField(new KeyedCodec<>("BossBar", BossBarConfig.CODEC),
                    (o, v) -> o.bossBar = v, o -> o.bossBar)
            .build();

    /**
     * This wraps the base codec with a string key. The two id lambdas set and read the asset's id,
     * and the last pair stores and returns the asset store's extra data.
     */
    public static final AssetBuilderCodec<String, BossAsset> CODEC =
            AssetBuilderCodec.wrap(BASE_CODEC, Codec.STRING,
                    (asset, id) -> asset.id = id,
                    asset -> asset.id,
                    (o, data) -> o.extraData = data,
                    o -> o.extraData);
}
