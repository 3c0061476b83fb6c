/*
 * Holds one channel: id, title, version, brand name, the channel's full layer list and its assets.
 * The selected asset is looked up by id once, in the constructor, so getSelectedAsset reflects the
 * asset list as it was at construction. AssetInfo objects keep only layer ids, and getLayersForIds
 * maps such ids back onto this channel's layers.
 */
package com.bratarel.print4d.android.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ChannelInfo implements Serializable {

    private String channelId;
    private String title;
    private int version;

    private String brandName;

    private String selectedAssetId;
    private AssetInfo selectedAsset;

    private List<LayerInfo> layers;
    private List<AssetInfo> assets;

    public ChannelInfo(String channelId, String title, int version, String brandName, List<LayerInfo> layers, String selectedAssetId, List<AssetInfo> assets) {

        this.channelId = channelId;
        this.title = title;
        this.version = version;

        this.brandName = brandName;

        this.layers = layers;

        this.selectedAssetId = selectedAssetId;
        this.assets = assets;

        // If selectedAssetId is null or matches no asset, selectedAsset stays null and is never
        // looked up again.
        selectedAsset = getAssetWithId(this.getSelectedAssetId());
    }

    public boolean hasMultipleAssets() {
        return (assets != null && assets.size() >= 2);
    }

    /**
     * Matches ignoring case and skips null assets and assets without an id. It returns null for a
     * null id or when nothing matches.
     */
    public AssetInfo getAssetWithId(String assetId){

        if(assets != null && !assets.isEmpty() && assetId != null){
            for(AssetInfo asset: this.assets){
                if(asset != null && asset.getAssetId() != null && asset.getAssetId().equalsIgnoreCase(assetId)){
                    return asset;
                }
            }
        }

        return null;
    }

    /**
     * Keeps the channel's layer order, not the order of the id list. It matches with
     * List.contains, so unlike AssetInfo the comparison is case-sensitive. A null id list gives an
     * empty list, never null.
     */
    public List<LayerInfo> getLayersForIds(List<String> layerIds){

        List<LayerInfo> matchingLayers = new LinkedList<LayerInfo>();

        if(layerIds == null){
            return matchingLayers;
        }

        for(LayerInfo layer: this.layers){
            if(layerIds.contains(layer.getLayerId())){
                matchingLayers.add(layer);
            }
        }

        return matchingLayers;
    }


    public List<AssetInfo> getAssets() {
        return assets;
    }

    public AssetInfo getSelectedAsset() {
        return selectedAsset;
    }

    public String getSelectedAssetId() {
        return selectedAssetId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public String getChannelId() {
        return channelId;
    }

    public List<LayerInfo> getLayers() {
        return layers;
    }
}
