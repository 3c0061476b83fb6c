package com.bratarel.print4d.android.data;

/**
 * A bookmarked asset as kept in the local bookmarks table. The creation date is in epoch
 * milliseconds. synced and deleted are the offline flags: synced is false while the server has not
 * confirmed the bookmark, deleted marks a synced bookmark whose removal has not reached the server
 * yet. Their defaults match the column defaults of the table (synced 1, deleted 0).
 */
public class Bookmark {

    private String assetId;
    private String brandName;
    private String title;
    private long creationDate;
    private String iconPath;
    private boolean pushEnabled;
    private boolean synced = true;
    private boolean deleted = false;

    public Bookmark() {
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
