/*
 * An entry of a top navigation trail that holds a title, an asset id and whether it is the root.
 * It has no setters, and being Serializable lets it go into a Bundle or an intent extra.
 */
package com.bratarel.print4d.android.util;

import java.io.Serializable;

public class TopNavigationItem implements Serializable {
    private String title;
    private String assetId;
    private boolean root;

    public TopNavigationItem(String title, String assetId, boolean root) {
        this.title = title;
        this.assetId = assetId;
        this.root = root;
    }

    public String getTitle() {
        return title;
    }

    public String getAssetId() {
        return assetId;
    }

    public boolean isRoot() {
        return root;
    }
}
