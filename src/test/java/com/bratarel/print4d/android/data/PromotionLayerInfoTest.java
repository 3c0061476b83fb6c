/*
 * Checks that PromotionLayerInfo keeps its redeemed state in a row stored through DatabaseHelper
 * under the layer id. A new instance with the same id reads that row back. redeem stores state 1
 * and invalidate stores state 2, both with a stateSet time, and a row in state 0 does not count as
 * redeemed.
 */
package com.bratarel.print4d.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratarel.print4d.android.util.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionLayerInfoTest {

    /**
     * A promotion needs only an id and a type here; the id is the key of its stored row.
     */
    private static PromotionLayerInfo promotion(String id) throws Exception {
        return new PromotionLayerInfo(new JSONObject().put("id", id).put("type", "promotion"));
    }

    /**
     * Reads the stored row straight from the database, without going through a layer.
     */
    private static CachedLayerState row(String id) {
        return DatabaseHelper.getInstance().getCachedLayerState(id);
    }

    /**
     * Writes a row before any layer touches it, so a test can start from a chosen state.
     */
    private static void storeRow(String id, int state, long stateSet) {
        CachedLayerState row = new CachedLayerState();
        row.setLayerId(id);
        row.setState(state);
        row.setStateSet(stateSet);
        DatabaseHelper.getInstance().addCachedLayerState(row);
    }

    @Test
    public void redeemStoresTheRedemptionTimeThatLaterLayersRestore() throws Exception {
        PromotionLayerInfo promo = promotion("p1");
        assertFalse(promo.redeemed());
        long before = System.currentTimeMillis();
        promo.redeem();
        assertTrue(promo.redeemed());
        assertEquals(1, row("p1").getState());
        // stateSet is a millisecond timestamp taken during redeem, so it lies between clock
        // readings taken before and after the call.
        assertTrue(row("p1").getStateSet() >= before && row("p1").getStateSet() <= System.currentTimeMillis());
        // A new instance with the same id reads the stored row, so the redemption outlives the
        // object.
        assertTrue(promotion("p1").redeemed());

        // Deleting the row does not clear the flag already held by this instance, but a new
        // instance then finds nothing stored.
        promo.deleteCachedLayerState();
        assertTrue(promo.redeemed());
        assertFalse(promotion("p1").redeemed());
    }

    @Test
    public void invalidateMarksTheStoredRowOrRecordsARedemptionAndRedeemMarksItAgain() throws Exception {
        PromotionLayerInfo promo = promotion("p2");
        storeRow("p2", 0, 0);
        // A stored state of 0 does not count as redeemed.
        assertFalse(promo.redeemed());
        // invalidate overwrites the existing row with state 2, and that state also counts as
        // redeemed.
        promo.invalidate();
        assertEquals(2, row("p2").getState());
        assertTrue(promo.redeemed());
        // redeem afterwards sets the same row back to 1.
        promo.redeem();
        assertEquals(1, row("p2").getState());

        PromotionLayerInfo fresh = promotion("p3");
        // With no stored row, invalidate creates one with state 2 and a positive timestamp.
        fresh.invalidate();
        assertEquals(2, row("p3").getState());
        assertTrue(row("p3").getStateSet() > 0);
        assertTrue(fresh.redeemed());
    }
}
