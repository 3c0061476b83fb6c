/*
 * Parses the sample channel JSON that the stub server serves. It checks the channel id, the asset
 * count and the order of the start asset's layer groups. For each group it checks which LayerInfo
 * subclass the parser built for every layer. A separate test shows that an answer which is not
 * JSON yields null.
 */
package com.bratarel.print4d.android.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.ImageLayerInfo;
import com.bratarel.print4d.android.data.InfoLayerInfo;
import com.bratarel.print4d.android.data.LayerGroup;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.data.VideoLayerInfo;
import com.bratarel.print4d.android.data.WebsiteLayerInfo;
import com.bratarel.print4d.android.data.YoutubeLayerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelParserTest {

    /**
     * Looks up the group's layer ids through the channel and collects the runtime class of each
     * layer found, in order.
     */
    private static List<Class<?>> layerClasses(ChannelInfo channel, LayerGroup group) {
        List<Class<?>> classes = new ArrayList<>();
        for (LayerInfo layer : channel.getLayersForIds(group.getLayerIds())) {
            classes.add(layer.getClass());
        }
        return classes;
    }

    @Test
    public void sampleChannelGivesAssetsGroupsAndOneLayerClassPerType() throws Exception {
        // The path is relative to the working directory the tests run in.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/channels/stadtmagazin.json")), StandardCharsets.UTF_8);
        ChannelInfo channel = ChannelParser.parseChannel(json);

        assertEquals("stadtmagazin", channel.getChannelId());
        assertEquals(4, channel.getAssets().size());
        AssetInfo start = channel.getAssetWithId("1001");
        List<LayerGroup> groups = start.getLayerGroups();
        List<LayerGroup.Type> types = new ArrayList<>();
        for (LayerGroup group : groups) {
            types.add(group.getType());
        }
        assertEquals(Arrays.asList(LayerGroup.Type.AUTO, LayerGroup.Type.INFO, LayerGroup.Type.CONTACT,
                LayerGroup.Type.GALLERY, LayerGroup.Type.EVENT_LIST, LayerGroup.Type.PROMOTION_LIST), types);

        // The AUTO group's layer gets no subclass and stays a plain LayerInfo.
        assertEquals(Arrays.asList(LayerInfo.class), layerClasses(channel, groups.get(0)));
        assertEquals(Arrays.asList(InfoLayerInfo.class), layerClasses(channel, groups.get(1)));
        assertEquals(Arrays.asList(ContactLayerInfo.class, ContactLayerInfo.class), layerClasses(channel, groups.get(2)));
        // The gallery group holds one layer of each media type, in the order the gallery test
        // pages through them.
        assertEquals(Arrays.asList(ImageLayerInfo.class, VideoLayerInfo.class, WebsiteLayerInfo.class, YoutubeLayerInfo.class),
                layerClasses(channel, groups.get(3)));
        assertEquals(Arrays.asList(CalendarLayerInfo.class, CalendarLayerInfo.class), layerClasses(channel, groups.get(4)));
        // The promotion list group holds the app, promotion and offer layers that make up the
        // three list rows.
        assertEquals(Arrays.asList(AppLayerInfo.class, PromotionLayerInfo.class, OfferLayerInfo.class),
                layerClasses(channel, groups.get(5)));
        // every layer id of the asset found its layer in the channel
        assertEquals(start.getLayerIds().size(), start.getLayers().size());
        // Looking up a single layer by id gives the same subclass as the group lookup.
        assertTrue(start.getLayerForId("1001-promo") instanceof PromotionLayerInfo);
    }

    @Test
    public void answerThatIsNoJsonGivesNoChannel() {
        // A plain-text error body such as "Not Found" gives null instead of throwing.
        assertNull(ChannelParser.parseChannel("Not Found"));
    }
}
