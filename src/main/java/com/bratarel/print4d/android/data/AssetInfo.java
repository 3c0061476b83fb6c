/*
 * Holds one asset: its id, title, preview URL, push and bookmark flags, its layer groups and the
 * ids of its layers. The layer objects are not built here. fetchLayers resolves the ids against a
 * list the caller supplies. Until fetchLayers runs, layers is null, so getLayers returns null and
 * the lookup methods return null or false.
 */
package com.bratarel.print4d.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssetInfo implements Serializable {

    private String assetId;
    private String title;
    private String previewUrl;

    private boolean pushEnabled;
    private boolean bookmarked;

    private List<String> layerIds;
    private List<LayerGroup> layerGroups;
    private List<LayerInfo> layers;

    public AssetInfo(String assetId, String title, String previewUrl, List<LayerGroup> layerGroups, List<String> layerIds, boolean bookmarked, boolean pushEnabled) {

        this.assetId = assetId;
        this.title = title;

        this.previewUrl = previewUrl;

        this.layerGroups = layerGroups;
        this.layerIds = layerIds;

        this.bookmarked = bookmarked;
        this.pushEnabled = pushEnabled;
    }


    /**
     * Returns the fetched layers whose group type equals type, in fetched order. It returns null,
     * never an empty list, when there are no layers or none match, so callers must check for null.
     */
    public List<LayerInfo>layersForGroupType(int type){

        if(layers != null && !layers.isEmpty()){

            List<LayerInfo> matchingLayers = new ArrayList<>();

            for(LayerInfo layer : this.layers){

                if(layer != null && layer.getLayerGroupType() == type){
                    matchingLayers.add(layer);
                }
            }
            return matchingLayers.isEmpty() ? null : matchingLayers;
        }
        return null;
    }

    /**
     * Does the same scan as layersForGroupType but stops at the first match. It returns false
     * before fetchLayers has filled layers.
     */
    public boolean containsLayerOfGroupType(int type){

        if(layers != null && !layers.isEmpty()){

            for(LayerInfo layer : this.layers){

                if(layer != null && layer.getLayerGroupType() == type){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up the first fetched layer whose id matches, ignoring case. It returns null for a null
     * id, before fetchLayers has run, or when nothing matches.
     */
    public LayerInfo getLayerForId(String layerId){
        if(layerId == null){
            return null;
        }

        if(layers != null && !layers.isEmpty()){

            for(LayerInfo layer : this.layers){

                if(layer != null){

                    if(layer.getLayerId().equalsIgnoreCase(layerId)){
                        return layer;
                    }
                }
            }
        }

        return null;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getTitle() {
        return title;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public List<LayerInfo> getLayers() {
        return layers;
    }

    public List<String> getLayerIds(){
        return layerIds;
    }

    /**
     * Rebuilds layers in the order of layerIds, taking the first case-insensitive id match in
     * layersToSearch for each id. Ids with no match are dropped, and a repeated id adds the same
     * layer again. With null or empty layerIds the existing layers list is left as it was.
     */
    public void fetchLayers(List<LayerInfo> layersToSearch){

        if(layerIds != null && !layerIds.isEmpty()){
            layers = new ArrayList<LayerInfo>();

            for(String layerId: layerIds){
                for(LayerInfo layer: layersToSearch){
                    if(layer.getLayerId().equalsIgnoreCase(layerId)){
                        layers.add(layer);
                        break;
                    }
                }
            }
        }
    }

    public List<LayerGroup> getLayerGroups() {
        return layerGroups;
    }
}
