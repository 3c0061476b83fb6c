package com.bratarel.print4d.android.parser;

import android.util.Log;

import com.bratarel.print4d.android.data.LayerGroup;
import com.bratarel.print4d.android.data.LayerInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the layer parts of the channel JSON.
 * <ul>
 * <li>Layer (channel "layers"): "type" chooses the class in LayerInfo.layerInfoFromData (image,
 * video, website, youtube, contact/address, calendar/event, info, app, promotion, offer,
 * tiles_tab, fullscreen_tab; anything else gives a plain LayerInfo). Every layer reads "id",
 * "title", "description", "url", "previewUrl", "icon" (int), "iconName"; youtube adds
 * "youTubeId"; info "bannerUrl"; promotion "teaserUrl", "start", "end"; offer "imageUrl",
 * "start", "end"; calendar "start", "end" (yyyy-MM-dd'T'HH:mm:ss'Z', UTC), "startTime",
 * "endTime" (booleans), "continueUrl", "address" {"title", "street", "postCode", "city",
 * "country", "latitude", "longitude"}; contact "contact" {"pictureUrl", "firstName",
 * "lastName", "company", "position", "address" {...}, "details" [{"type" (int), "detail"}]}.</li>
 * <li>Layer group (asset "layerGroups"): "title", "iconName", "type" (int code of
 * LayerGroup.Type: 0 AUTO, 1 INFO, 2 CONTACT, 3 GALLERY, 4 EVENT_LIST, 5 EVENT, 6 PROMOTION_LIST,
 * 7 PROMOTION), "layerIds" (array of layer id strings).</li>
 * <li>Layer ids (asset "layerIds"): array of layer id strings.</li>
 * </ul>
 */
public class LayerParser {

    public static final String TAG = LayerParser.class.getSimpleName();

    private static final String ATTR_TITLE = "title";
    private static final String ATTR_ICON_NAME = "iconName";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_LAYER_IDS = "layerIds";

    /**
     * Entries that are not objects or fail to parse are skipped, so the result is never null but
     * can be shorter than the input.
     */
    public static List<LayerInfo> parseLayers(JSONArray data) {
        List<LayerInfo> layers = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject json = data.getJSONObject(i);
                layers.add(LayerInfo.layerInfoFromData(json));
            } catch (Exception e) {
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return layers;
    }

    /**
     * A missing title or icon name becomes "", a missing type UNKNOWN and missing layer ids an
     * empty list. Entries that are not objects or fail to parse are skipped.
     */
    public static List<LayerGroup> parseLayerGroups(JSONArray data) {
        List<LayerGroup> layerGroups = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject json = data.getJSONObject(i);

                String title = json.has(ATTR_TITLE) ? json.getString(ATTR_TITLE) : "";
                String iconName = json.has(ATTR_ICON_NAME) ? json.getString(ATTR_ICON_NAME) : "";
                LayerGroup.Type type = LayerGroup.Type.fromCode(json.has(ATTR_TYPE) ? json.getInt(ATTR_TYPE) : -1);
                List<String> layerIds = parseLayerIds(json.optJSONArray(ATTR_LAYER_IDS));

                layerGroups.add(new LayerGroup(title, iconName, layerIds, type));
            } catch (Exception e) {
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return layerGroups;
    }

    /**
     * A null array (the key missing or not an array) gives an empty list. Each entry is read as a
     * string.
     */
    public static List<String> parseLayerIds(JSONArray data) {
        List<String> layerIds = new ArrayList<>();
        if (data == null) {
            return layerIds;
        }

        for (int i = 0; i < data.length(); i++) {
            try {
                layerIds.add(data.getString(i));
            } catch (Exception e) {
                Log.e(TAG, e.getClass().getSimpleName(), e);
            }
        }
        return layerIds;
    }
}
