/*
 * Holds the app's fixed values: bundle and intent keys, numeric type codes for layers, layer
 * groups and contacts, a request code, and the relative REST paths that the webservice managers
 * pass to getServerResult and postServerResult. Nothing here is computed. Changing a value changes
 * what every sender and reader of it agrees on.
 */
package com.bratarel.print4d.android.util;

public class Print4DConstants {

    // the name of the shared dir
    public static final String SHARED_DIR = "downloads";

    // error key for video error bundle
    public static final String VIDEO_PLAY_ERROR_PATH_KEY = "videoErrorPath";
    /**
     * The three video error keys name separate entries of one bundle, so they must stay distinct
     * strings or one entry overwrites another.
     */
    public static final String VIDEO_PLAY_ERROR_WHAT_KEY = "videoErrorWhat";
    public static final String VIDEO_PLAY_ERROR_EXTRA_KEY = "videoErrorExtra";

    // filter for push messages
    public static final String PUSH_MESSAGE_FILTER = "push message";

    // layer types
    public static final int LAYER_TYPE_UNKNOWN = 0;
    /**
     * Layer type codes run from 0 to 12 with no gaps, and 0 means unknown. They are plain ints, so
     * any other value has no named meaning here.
     */
    public static final int LAYER_TYPE_IMAGE = 1;
    public static final int LAYER_TYPE_VIDEO = 2;
    public static final int LAYER_TYPE_WEBSITE = 3;
    public static final int LAYER_TYPE_YOUTUBE = 4;
    public static final int LAYER_TYPE_CONTACT = 5;
    public static final int LAYER_TYPE_CALENDAR = 6;
    public static final int LAYER_TYPE_INFO = 7;
    public static final int LAYER_TYPE_APP = 8;
    public static final int LAYER_TYPE_PROMO = 9;
    public static final int LAYER_TYPE_TILES_TAB = 10;
    public static final int LAYER_TYPE_FULLSCREEN_TAB = 11;
    public static final int LAYER_TYPE_OFFER = 12;

    // layer group types
    public static final int LAYER_GROUP_TYPE_UNKNOWN = 0;
    /**
     * Layer group codes are numbered apart from layer types. For example, info is 7 as a layer
     * type but 1 as a group type, so the two must not be compared with each other.
     */
    public static final int LAYER_GROUP_TYPE_INFO = 1;
    public static final int LAYER_GROUP_TYPE_GALERY = 2;
    public static final int LAYER_GROUP_TYPE_CONTACT = 3;
    public static final int LAYER_GROUP_TYPE_CALENDAR = 4;
    public static final int LAYER_GROUP_TYPE_PROMO = 5;
    public static final int LAYER_GROUP_TYPE_TAB = 6;

    // contact types
    public static final int CONTACT_TYPE_UNKNOWN = 0;
    /**
     * Contact codes follow the same pattern: 0 for unknown and 1 to 5 for the known kinds.
     */
    public static final int CONTACT_TYPE_PHONE = 1;
    public static final int CONTACT_TYPE_MOBILE = 2;
    public static final int CONTACT_TYPE_FAX = 3;
    public static final int CONTACT_TYPE_EMAIL = 4;
    public static final int CONTACT_TYPE_INTERNET = 5;

    // error code for showing an error from main and closing screen
    public static final int SHOW_ERROR_IN_MAIN_AND_QUIT = -192;

    // codes for activity for result
    public static final int SHOW_ATTACHMENT_REQUEST_CODE = 45;

    // intent extra keys
    public static final String MAIN_LOAD_LAYER_ID_KEY = "main load layer";
    /**
     * Keys with spaces work as bundle keys; the sender and the receiver only have to use the same
     * constant.
     */
    public static final String MAIN_LOAD_ASSET_ID_KEY = "main load asset";
    public static final String DETAILS_SELECTED_ASSET_ID_KEY = "selected asset";

    // selection extras
    public static final String SELECTED_ASSET_ID_KEY = "asset_id";
    public static final String SELECTED_LAYER_ID_KEY = "layer_id";

    // extras for the scanner activity
    public static final String SCANNER_SEARCH_RESULT_KEY = "search result";
    public static final String SCANNER_CHANNEL_FROM_SEARCH_KEY = "channel from search";

    // bookmark action commands
    public static final String BOOKMARK_ACTION_COMMAND_SCANNER = "scanner";

    // action commands
    public static final String ACTION_COMMAND_KEY = "action";
    public static final String ACTION_COMMAND_DONE = "done";

    // urls
    public static final String PATH_LOGIN = "user/login";
    /**
     * PATH_CHANNELS is requested with an assetId or referenceId parameter and PATH_SEARCH with
     * referenceId. PATH_LOGIN, PATH_REGISTRATION and PATH_SENDTOKEN are posted as JSON by
     * AuthManager.
     */
    public static final String PATH_REGISTRATION = "user/register";
    public static final String PATH_BOOKMARKS = "me/bookmarks";
    public static final String PATH_SEARCH = "search";
    public static final String PATH_CHANNELS = "channels";
    public static final String PATH_SENDTOKEN = "me/targets";
    public static final String PATH_ASSETS = "assets";

    /**
     * The private constructor means the class is used only through its static fields.
     */
    private Print4DConstants() {
    }
}
