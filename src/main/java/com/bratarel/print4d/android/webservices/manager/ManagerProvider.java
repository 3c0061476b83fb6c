package com.bratarel.print4d.android.webservices.manager;

/**
 * Holds one lazily built instance of each manager, shared through the static getters. The first
 * call to each getter pays for construction, including the database lookup and the location client
 * setup in P4DRestManager. The getters are synchronized, so all threads share one instance each.
 */
public class ManagerProvider {

    private static final ManagerProvider INSTANCE = new ManagerProvider();

    private BookmarkManager bookmarkManager;
    private AssetInfoManager assetInfoManager;
    private AuthManager authManager;

    private ManagerProvider(){
    }

    public static synchronized BookmarkManager getBookmarkManager() {
        if(INSTANCE.bookmarkManager==null){
            INSTANCE.bookmarkManager = new BookmarkManager();
        }
        return INSTANCE.bookmarkManager;
    }

    public static synchronized AssetInfoManager getAssetInfoManager() {
        if(INSTANCE.assetInfoManager==null){
            INSTANCE.assetInfoManager = new AssetInfoManager();
        }
        return INSTANCE.assetInfoManager;
    }

    public static synchronized AuthManager getAuthManager() {
        if(INSTANCE.authManager==null){
            INSTANCE.authManager = new AuthManager();
        }
        return INSTANCE.authManager;
    }
}
