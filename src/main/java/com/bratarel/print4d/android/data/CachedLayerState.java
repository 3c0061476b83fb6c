package com.bratarel.print4d.android.data;

/**
 * One row of the cached_layer_state table. state is the layer's state code (promotions use 1 for
 * redeemed and 2 for invalidated), stateSet the time the state was set and lastUpdate the time the
 * row was last written, both in epoch milliseconds; 0 means unset.
 */
public class CachedLayerState {

    private String layerId;
    private int state;
    private long stateSet;
    private long lastUpdate;

    public CachedLayerState() {
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getStateSet() {
        return stateSet;
    }

    public void setStateSet(long stateSet) {
        this.stateSet = stateSet;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
