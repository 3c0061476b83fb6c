/*
 * Base for all layer types. The constructor reads the fields any layer JSON may carry, and
 * layerInfoFromData picks a subclass from the type string. Each subclass calls this constructor
 * first and then overwrites layerType and layerGroupType, which is why those fields are protected.
 * ContactLayerInfo likewise overwrites previewUrl. Types the factory does not recognise, tab types
 * included, become a plain LayerInfo whose codes come only from this constructor.
 */
package com.bratarel.print4d.android.data;

import com.bratarel.print4d.android.util.Print4DConstants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerInfo implements Serializable {

    protected int layerType;
    protected int layerGroupType;

    /**
     * Stays 0 when icon is absent or JSON null; a non-numeric value throws JSONException.
     */
    private int iconId;
    private String iconName;
    private String title;
    private String description;
    private String url;
    private String layerId;
    protected String previewUrl;

    public LayerInfo(JSONObject j) throws JSONException{

        if(j == null){
            throw new JSONException("Layer Data is null");
        }

        layerType = Print4DConstants.LAYER_TYPE_UNKNOWN;
        layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_UNKNOWN;

        // Only the two tab types get codes here; every other type stays 0/0 unless a subclass sets
        // them.
        if(j.has("type") && j.getString("type") != null) {

            String type = j.getString("type");

            if("tiles_tab".equalsIgnoreCase(type)){

                this.layerType = Print4DConstants.LAYER_TYPE_TILES_TAB;
                this.layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_TAB;

            }else if("fullscreen_tab".equalsIgnoreCase(type)){

                this.layerType = Print4DConstants.LAYER_TYPE_FULLSCREEN_TAB;
                this.layerGroupType = Print4DConstants.LAYER_GROUP_TYPE_TAB;
            }
        }

        // Without an id key, layerId stays null. AssetInfo and ChannelInfo match layers by this
        // value.
        if(j.has("id")) {
            this.layerId = j.getString("id");
        }

        if(j.has("icon") && !j.isNull("icon")) {
            this.iconId = j.getInt("icon");
        }

        if(j.has("icon") && !j.isNull("icon")) {
            this.iconId = j.getInt("icon");
        }

        if(j.has("iconName") && !j.isNull("iconName")) {
            this.iconName = j.getString("iconName");
        }

        if(j.has("url")) {
            this.url = j.getString("url");
        }

        if(j.has("previewUrl")) {
            this.previewUrl = j.getString("previewUrl");
        }

        if(j.has("title")) {
            this.title = j.getString("title");
        }

        if(j.has("description")) {
            this.description = j.getString("description");
        }
    }



    /**
     * Matches the type ignoring case. Contact and address both give ContactLayerInfo, and calendar
     * and event both give CalendarLayerInfo. A missing or unmatched type falls through to a plain
     * LayerInfo, so the result is never null. For example, tiles_tab yields a LayerInfo carrying
     * the tiles-tab and tab-group codes.
     */
    public static LayerInfo layerInfoFromData(JSONObject data) throws JSONException {

        LayerInfo layerInfo = null;

        String type = "unknown";

        if(data.has("type")){
            type = data.getString("type");
        }


        if("image".equalsIgnoreCase(type)){
            layerInfo = new ImageLayerInfo(data);
        }else if("video".equalsIgnoreCase(type)){
            layerInfo = new VideoLayerInfo(data);
        }else if("website".equalsIgnoreCase(type)){
            layerInfo = new WebsiteLayerInfo(data);
        }else if("youtube".equalsIgnoreCase(type)){
            layerInfo = new YoutubeLayerInfo(data);
        }else if("contact".equalsIgnoreCase(type)){
            layerInfo = new ContactLayerInfo(data);
        }else if("address".equalsIgnoreCase(type)){
            layerInfo = new ContactLayerInfo(data);
        }else if("calendar".equalsIgnoreCase(type)){
            layerInfo = new CalendarLayerInfo(data);
        }else if("event".equalsIgnoreCase(type)){
            layerInfo = new CalendarLayerInfo(data);
        }else if("info".equalsIgnoreCase(type)){
            layerInfo = new InfoLayerInfo(data);
        }else if("app".equalsIgnoreCase(type)){
            layerInfo = new AppLayerInfo(data);
        }else if("promotion".equalsIgnoreCase(type)){
            layerInfo = new PromotionLayerInfo(data);
        }else if("offer".equalsIgnoreCase(type)){
            layerInfo = new OfferLayerInfo(data);
        }

        if(layerInfo == null){
            layerInfo = new LayerInfo(data);
        }

        return layerInfo;
    }

    public String getLayerId() {
        return layerId;
    }

    public int getLayerGroupType() {
        return layerGroupType;
    }

    public int getLayerType() {
        return layerType;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconId() {
        return iconId;
    }

    public String getIconName() {
        return iconName;
    }
}
