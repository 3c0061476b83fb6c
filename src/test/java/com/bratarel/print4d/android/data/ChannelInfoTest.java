/*
 * Exercises ChannelInfo, AssetInfo and LayerInfo as built from one JSON channel by ChannelParser,
 * and single layers built by LayerInfo.layerInfoFromData. Asset and layer id lookups ignore case.
 * A channel returns the layers it is asked for in its own layers order, while an asset returns its
 * layers in its layerIds order. A layer's type string, matched without case, picks the LayerInfo
 * subclass together with a numeric type and group type.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.parser.ChannelParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelInfoTest {

    /**
     * The selectedAssetId "A1" differs in case from the asset id "a1", and a1 lists "L1" in upper
     * case plus "x", which matches no layer. Lookups therefore must ignore case and skip unknown
     * ids.
     */
    private static ChannelInfo channel() {
        return ChannelParser.parseChannel("{\"id\":\"ch\",\"selectedAssetId\":\"A1\","
                + "\"layers\":[{\"id\":\"l1\",\"type\":\"info\"},{\"id\":\"l2\",\"type\":\"app\"},{\"id\":\"l3\",\"type\":\"contact\"}],"
                + "\"assets\":[{\"id\":\"a1\",\"layerIds\":[\"l3\",\"L1\",\"x\"]},{\"id\":\"a2\",\"layerIds\":[\"l2\"]}]}");
    }

    /**
     * Reduces layers to their ids so that order can be compared as a plain list.
     */
    private static List<String> ids(List<LayerInfo> layers) {
        List<String> ids = new ArrayList<>();
        for (LayerInfo layer : layers) {
            ids.add(layer.getLayerId());
        }
        return ids;
    }

    private static LayerInfo layer(String json) throws Exception {
        return LayerInfo.layerInfoFromData(new JSONObject(json));
    }

    @Test
    public void channelFindsAssetsIgnoringCaseAndGivesLayersInChannelOrder() {
        ChannelInfo channel = channel();
        // assertSame shows that the selected asset is the very object the lookup returns, so "A1"
        // resolves to asset "a1".
        assertSame(channel.getAssetWithId("a1"), channel.getSelectedAsset());
        assertEquals("a2", channel.getAssetWithId("A2").getAssetId());
        assertNull(channel.getAssetWithId("a3"));
        assertNull(channel.getAssetWithId(null));

        // The ids are asked for as l3, l1 but come back as l1, l3, the order of the channel's
        // layers array.
        assertEquals(Arrays.asList("l1", "l3"), ids(channel.getLayersForIds(Arrays.asList("l3", "l1"))));
        // A null id list gives an empty list, not null.
        assertTrue(channel.getLayersForIds(null).isEmpty());
    }

    @Test
    public void assetTakesItsLayersInIdOrderIgnoringCaseAndFiltersByGroupType() {
        AssetInfo a1 = channel().getAssetWithId("a1");
        // Asset layers follow the asset's own layerIds order (l3, then L1 matched as l1), and "x"
        // is dropped.
        assertEquals(Arrays.asList("l3", "l1"), ids(a1.getLayers()));
        assertEquals("l3", a1.getLayerForId("L3").getLayerId());
        // l2 exists in the channel but is not listed by a1, so the asset does not return it.
        assertNull(a1.getLayerForId("l2"));
        assertNull(a1.getLayerForId(null));

        // A group type with no matching layer gives null rather than an empty list.
        // containsLayerOfGroupType(1) is true because one of a1's two layers belongs to group 1.
        assertEquals(Arrays.asList("l3"), ids(a1.layersForGroupType(3)));
        assertNull(a1.layersForGroupType(5));
        assertTrue(a1.containsLayerOfGroupType(1));
        assertFalse(a1.containsLayerOfGroupType(5));
    }

    @Test
    public void layerTypeChoosesClassIgnoringCaseAndFallsBackToPlainLayer() throws Exception {
        // "YouTube" matches its type without regard to case and yields YoutubeLayerInfo, with
        // layer type 4 and group type 2.
        LayerInfo youtube = layer("{\"type\":\"YouTube\"}");
        assertSame(YoutubeLayerInfo.class, youtube.getClass());
        assertEquals(4, youtube.getLayerType());
        assertEquals(2, youtube.getLayerGroupType());
        // Type strings other than "contact", such as "ADDRESS" and "Event", also select the
        // contact and calendar classes.
        assertSame(ContactLayerInfo.class, layer("{\"type\":\"ADDRESS\"}").getClass());
        assertSame(CalendarLayerInfo.class, layer("{\"type\":\"Event\"}").getClass());

        // An unknown type, or no type key at all, falls back to plain LayerInfo with type 0 and
        // group type 0.
        LayerInfo unknown = layer("{\"type\":\"poll\"}");
        assertSame(LayerInfo.class, unknown.getClass());
        assertEquals(0, unknown.getLayerType());
        assertEquals(0, unknown.getLayerGroupType());
        assertSame(LayerInfo.class, layer("{\"id\":\"no-type\"}").getClass());

        // Some known types have no subclass: a tiles tab stays a plain LayerInfo but still gets
        // type 10 and group 6, and a fullscreen tab gets type 11.
        LayerInfo tiles = layer("{\"type\":\"Tiles_Tab\"}");
        assertSame(LayerInfo.class, tiles.getClass());
        assertEquals(10, tiles.getLayerType());
        assertEquals(6, tiles.getLayerGroupType());
        assertEquals(11, layer("{\"type\":\"FULLSCREEN_TAB\"}").getLayerType());
    }
}
