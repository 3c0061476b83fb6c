/*
 * Shows one asset of a channel as a bottom bar of tabs, each a DisplayTabView that holds a stack
 * of fragments built from one of the asset's layer groups. The channel comes from the launching
 * intent or the saved state, or it is fetched by asset id, and showData then builds the tabs and
 * the toolbar and shows the selected tab. Selections made inside fragments (events, promos, tiles)
 * push subfragments onto the current tab through showSubfragment, while scanner, search, file
 * chooser and permission flows come back through onActivityResult. Opening another asset starts a
 * new DisplayActivity for result, and RESULT_FIRST_USER results carry "done" or a main-load
 * request back along that chain. selectedTabIndex, activeFragmentIndex and activeFragmentTag are
 * shared by all these paths and are saved with the channel when the state is saved.
 */
package com.bratarel.print4d.android.activity;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeIntents;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.DisplayTabView;
import com.bratarel.print4d.android.customviews.MoreTabView;
import com.bratarel.print4d.android.customviews.PushSettingView;
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.Bookmark;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.InfoLayerInfo;
import com.bratarel.print4d.android.data.LayerGroup;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.data.WebsiteLayerInfo;
import com.bratarel.print4d.android.dialog.LayerGroupsDialog;
import com.bratarel.print4d.android.dialog.RegionSelectionDialog;
import com.bratarel.print4d.android.fragments.CalendarFragment;
import com.bratarel.print4d.android.fragments.ContactFragment;
import com.bratarel.print4d.android.fragments.DynamicFragment;
import com.bratarel.print4d.android.fragments.EventFragment;
import com.bratarel.print4d.android.fragments.GalleryFragment;
import com.bratarel.print4d.android.fragments.InfoFragment;
import com.bratarel.print4d.android.fragments.NetworkErrorFragment;
import com.bratarel.print4d.android.fragments.PromoListFragment;
import com.bratarel.print4d.android.fragments.PromotionFragment;
import com.bratarel.print4d.android.fragments.WebviewFragment;
import com.bratarel.print4d.android.util.ForwardFileChooserResultListener;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnFileChooserRequestedListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.util.SystemUtil;
import com.bratarel.print4d.android.util.TopNavigationItem;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments hosted here call back into the activity through the listener interfaces it implements;
 * View.OnClickListener receives taps on the tab views, and onClick matches the tapped view against
 * tabs.
 */
public class DisplayActivity extends SideMenuActivity implements View.OnClickListener, CalendarFragment.OnEventSelectedListener,
        PromoListFragment.OnPromoSelectedListener, DynamicFragment.OnDynamicTileSelectedListener, OnScanRequestedListener, OnFileChooserRequestedListener {

    public static final String TAG = DisplayActivity.class.getSimpleName();
    /**
     * Request code for the scanner screen; its result clears isShowingScanner and is shown or
     * forwarded in onActivityResult.
     */
    private static final int TRACKED_ITEM = 18;
    /**
     * Request code used by displayNewAsset for a child DisplayActivity; it has no case of its own,
     * so its result is handled by the RESULT_FIRST_USER tail of onActivityResult.
     */
    private static final int SHOW_NEW_ASSET = 19;
    /**
     * Request code for the search result list; its case does nothing, so only the common tail of
     * onActivityResult acts on its result.
     */
    private static final int SHOW_SEARCH_RESULT = 21;
    /**
     * Request code for the file chooser; onActivityResult exempts it from the rule that a canceled
     * result cancels this screen.
     */
    private static final int FILECHOOSER_RESULTCODE = 199;
    /**
     * One key serves both the launching intent and the saved-state bundle, so onCreate reads the
     * channel the same way on both paths.
     */
    private static final String EXTRA_CHANNEL = "data";

    private static final String EXTRA_ASSET_ID = "selectedAssetId";
    private static final String EXTRA_LAYER_ID = "selectedLayerId";
    /**
     * The next four are fixed fragment tags that showSubfragment registers with the
     * FragmentManager for subfragments pushed onto a tab.
     */
    private static final String CALENDAR_EVENT_FRAGMENT_TAG = "eventfragtag";
    private static final String PROMO_APP_FRAGMENT_TAG = "apptag";
    private static final String PROMO_PROMO_FRAGMENT_TAG = "promodettag";
    private static final String PROMO_OFFER_FRAGMENT_TAG = "offertag";

    /**
     * Passed to PermissionActivity when the camera request is denied; on return the scanner is
     * started only if permission is held by then.
     */
    public static final int REQUEST_CODE_PERMISSION_ACTIVITY = 24;
    /**
     * Handled in onActivityResult: RESULT_OK is treated like a scan result, and
     * VideoPlayer.VIDEO_RESULT_ERROR opens the reported path in an external viewer.
     */
    public static final int SHOW_STREAMING_VIDEO = 23;
    private PushSettingView pushSettingView;
    private LinearLayout bottomBar;
    /**
     * Null until setupBottomBar runs; holds one tab per handled layer group, in the asset's layer
     * group order.
     */
    private ArrayList<DisplayTabView> tabs;
    private ChannelInfo data;

    /**
     * Index into tabs of the tab that is shown; it is restored from the saved state before the
     * tabs exist.
     */
    private int selectedTabIndex;

    /**
     * 0 while the selected tab shows its root fragment and larger once a subfragment has been
     * pushed; setupBottomBar restores the subfragment only when it is above 0.
     */
    private int activeFragmentIndex;
    /**
     * FragmentManager tag of the fragment that is active in the selected tab, saved so the
     * fragment can be found again after recreation.
     */
    private String activeFragmentTag;
    /**
     * Created only when more than five tabs exist; otherwise it stays null, which showTab checks.
     */
    private MoreTabView moreTab;
    /**
     * Blocks a second scanner launch; set when the scanner starts and cleared when its result or
     * any canceled result arrives.
     */
    private boolean isShowingScanner;
    private View errorView;
    private String selectedAssetId;
    private List<TopNavigationItem> topNavigationItems;
    private TextView title;
    /**
     * True when a fragment asked for the scan through onScanRequested; decides whether the result
     * goes to that fragment or opens a new asset.
     */
    private boolean forwardScanResult;
    /**
     * Set when a channel response arrives while the screen is not running, so onResume repeats the
     * load.
     */
    private boolean reloadOnResume;


    /**
     * Launches with the channel already loaded; with no layer id extra, showData simply shows the
     * selected tab.
     */
    public static void startInstance(Context context, ChannelInfo data, String assetId){
        Intent intent = new Intent(context, DisplayActivity.class);
        intent.putExtra(EXTRA_ASSET_ID, assetId);
        intent.putExtra(EXTRA_CHANNEL, data);
        context.startActivity(intent);
    }
    /**
     * Launches without a channel, so onCreate finds data null and fetches the channel by asset id;
     * showData later reads the layer id to open an app, promotion or offer layer directly.
     */
    public static void startInstance(Context context, String assetId, String layerId){
        Intent intent = new Intent(context, DisplayActivity.class);
        intent.putExtra(EXTRA_ASSET_ID, assetId);
        intent.putExtra(EXTRA_LAYER_ID, layerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews looks up views, so the layout must be set first.
        setContentView(R.layout.activity_display);
        initViews();

        bottomBar = findViewById(R.id.bottomBar);

        // Restore path: every key read here is written by onSaveInstanceState.
        if (savedInstanceState != null) {
            data = (ChannelInfo) savedInstanceState.getSerializable(EXTRA_CHANNEL);
            selectedAssetId = savedInstanceState.getString(EXTRA_ASSET_ID);
            selectedTabIndex = savedInstanceState.getInt("selectedTabIndex");
            activeFragmentIndex = savedInstanceState.getInt("activeFragmentIndex");
            activeFragmentTag = savedInstanceState.getString("activeFragmentTag");
            String titleString = savedInstanceState.getString("currentTitle");
            if (titleString != null) {
                // A saved title has no navigation items, so it comes back as plain, non-clickable
                // text.
                setTitle(titleString, null);
            } else {
                AssetInfo selectedAsset = data.getAssetWithId(selectedAssetId);
                if (selectedAsset != null && selectedAsset.getTitle() != null) {
                    setTitle(selectedAsset.getTitle(), null);
                } else {
                    setTitle("", null);
                }
            }
        } else {
            // Which extras are present depends on the startInstance overload used: the channel may
            // be null while an asset id is set.
            Intent i = getIntent();
            data = (ChannelInfo) i.getSerializableExtra(EXTRA_CHANNEL);
            selectedAssetId = i.getStringExtra(EXTRA_ASSET_ID);
        }

        if (selectedAssetId != null && data == null) {
            // A screen saved before its channel arrived had no tabs to restore, so it starts anew.
            loadDataAndShow(null);
        } else if (data != null && data.getAssetWithId(selectedAssetId) != null) {
            // Channel present and holding the asset: build the screen at once, passing the bundle
            // so saved fragments are reused by tag.
            showData(savedInstanceState);
        } else {
            // Something is off here.
            showLoadingNewAssetError(false);
        }
    }

    /**
     * Shows the loading state, then asks the asset manager for the channel that contains
     * selectedAssetId; success stores it in data and builds the screen, failure shows the error
     * view in place.
     */
    private void loadDataAndShow(final Bundle savedInstanceState) {
        setLoading(true);
        ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(selectedAssetId, new RequestCallback<ChannelInfo>() {

            @Override
            public void onResponse(boolean success, ChannelInfo result) {
                // An answer for a screen that is not in front is dropped; onResume asks again.
                if (!isRunning()){
                    reloadOnResume = true;
                    return;
                }
                if (success){
                    data = result;
                    showData(savedInstanceState);
                } else {
                    showLoadingNewAssetError(false);
                }
            }
        });
    }

    /**
     * Hides loading, builds the tabs, then picks the first tab to show; the bundle is non-null
     * only on restore, and it decides between reusing saved fragments and building new ones.
     */
    private void showData(final Bundle savedInstanceState) {
        setLoading(false);
        setupBottomBar(savedInstanceState);

        // The index is reset only when it is larger than the tab count; for example 3 tabs and a
        // saved index of 5 give 0.
        if (tabs.size() < selectedTabIndex) {
            selectedTabIndex = 0;
        }

        // Deep link on a fresh start only: when the intent names an app, promotion or offer layer,
        // the first tab whose active fragment is a PromoListFragment is shown and the layer's
        // detail is pushed onto it; with no such tab, the current selectedTabIndex is used.
        if (savedInstanceState == null) {
            String layerId =  getIntent().getStringExtra(EXTRA_LAYER_ID);
            if (layerId != null) {
                AssetInfo selectedAsset = data.getAssetWithId(selectedAssetId);
                LayerInfo selectedLayer = selectedAsset.getLayerForId(layerId);
                if (selectedLayer != null && (selectedLayer instanceof AppLayerInfo
                        || selectedLayer instanceof PromotionLayerInfo
                        || selectedLayer instanceof OfferLayerInfo)) {
                    int promoTabIndex = selectedTabIndex;
                    for (DisplayTabView tabView : tabs) {
                        Fragment fragment = tabView.getActiveFragment();
                        if (fragment != null && fragment instanceof PromoListFragment) {
                            promoTabIndex = tabs.indexOf(tabView);
                            break;
                        }
                    }
                    setupToolbar();
                    showTab(tabs.get(promoTabIndex));
                    // showSubfragment needs the selected tab and its active fragment, so showTab
                    // has to run first to set selectedTabIndex.
                    onPromoSelectedLayer(selectedLayer);
                    return;
                }
            }
        }

        setupToolbar();
        // An asset with no handled layer groups has no tabs, and then no tab is shown.
        if (tabs.size() > selectedTabIndex) {
            showTab(tabs.get(selectedTabIndex));
        }
    }

    /**
     * Looks up the error view shown by showLoadingNewAssetError and wires the push prompt, whose
     * two buttons store the channel bookmark's push setting as true or false.
     */
    private void initViews() {
        errorView = findViewById(R.id.view_network_error);

        title = findViewById(R.id.title);
        pushSettingView = findViewById(R.id.pushSetting);

        pushSettingView.setActionListener(new PushSettingView.ActionListener() {
            @Override
            public void onPositiveAction(PushSettingView pushSettingView, final View button) {
                // The button is disabled while the request runs and enabled again only on failure;
                // on success the prompt hides.
                button.setEnabled(false);
                ManagerProvider.getBookmarkManager().updateBookmark(data, true, new RequestCallback<Void>() {
                    @Override
                    public void onResponse(boolean success, Void result) {
                        if (success) {
                            DisplayActivity.this.pushSettingView.hide();
                        } else {
                            button.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onNegativeAction(PushSettingView pushSettingView, final View button) {
                // Sends the same update with push turned off; the prompt hides on success and the
                // button is enabled again on failure.
                ManagerProvider.getBookmarkManager().updateBookmark(data, false, new RequestCallback<Void>() {
                    @Override
                    public void onResponse(boolean success, Void result) {
                        if (success) {
                            DisplayActivity.this.pushSettingView.hide();
                        } else {
                            button.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * The toolbar's home indicator doubles as the bookmark star: setupBookmarkIcon replaces the
     * indicator, and onOptionsItemSelected treats android.R.id.home as a bookmark toggle. Titles
     * are shown in the separate title view, so the toolbar's own title is turned off and cleared.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (data.getSelectedAsset() != null) {
            setupBookmarkIcon((data.getSelectedAsset().isBookmarked()));
        } else {
            // Without a selected asset there is nothing to bookmark, so the home button is hidden.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
    }

    /**
     * Null means "read the local bookmark state"; callers that have just changed the bookmark pass
     * the new value directly. It returns early when no action bar is set, for example in onResume
     * before setupToolbar has run.
     */
    private void setupBookmarkIcon(Boolean bookmarked) {
        if (getSupportActionBar() == null){
            return;
        }

        if (bookmarked == null) {
            bookmarked = ManagerProvider.getBookmarkManager().isBookmarkedLocally(data.getSelectedAssetId());
        }

        Drawable home = ContextCompat.getDrawable(this, bookmarked ? R.drawable.star_pressed : R.drawable.star_normal);
        // SRC_ATOP tints the star's shape with tint_color whatever its own colors are.
        home.setColorFilter(ContextCompat.getColor(this, R.color.tint_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The local bookmark state is read again on every resume.
        setupBookmarkIcon(null);
        // Repeats a load whose response was dropped while the screen was not running; the flag is
        // cleared first so the load is retried only once.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadDataAndShow(null);
        }
    }

    @Override
    public void showAssetFromPushNotification(final String assetId, final String layerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(true);
                ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(assetId, new RequestCallback<ChannelInfo>() {
                    @Override
                    public void onResponse(boolean success, ChannelInfo result) {
                        // Unlike loadDataAndShow, a response that arrives while not running is
                        // dropped without setting reloadOnResume.
                        if (!isRunning()){
                            return;
                        }

                        setLoading(false);
                        if (success){
                            displayNewAsset(result, assetId, layerId);
                        } else {
                            showLoadingNewAssetError(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the navigation items and sets the text. A non-empty list makes the title clickable,
     * opening RegionSelectionDialog, and adds a dropdown arrow below the text; null or empty makes
     * it plain text.
     */
    public void setTitle(String title, List<TopNavigationItem> topNavigationItems){
        this.topNavigationItems = topNavigationItems;
        this.title.setText(title);
        if (this.topNavigationItems != null && this.topNavigationItems.size() > 0){
            this.title.setClickable(true);
            this.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTopNavigationItems();
                }
            });

            setTitleDropdown(true);
        } else {
            this.title.setClickable(false);
            setTitleDropdown(false);
        }
    }

    private void setTitleDropdown(boolean hasDropdown){
        Drawable drawable = null;
        if (hasDropdown){
            drawable = ContextCompat.getDrawable(this, R.drawable.titledown);
        }
        // The drawable goes in the bottom slot; null removes an arrow left from an earlier title.
        this.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
    }

    /**
     * Expects an object with a string "t" and an array "i"; each item needs "t" and "a", and "r"
     * equal to "1" (any case) marks it as root. For example
     * {"t":"X","i":[{"t":"A","a":"7","r":"1"},{"t":"B"}]} sets title X with one root item, because
     * the second item lacks "a". A missing "t" or "i" throws JSONException, which is logged, and
     * the title is left unchanged.
     */
    public void parseAndShowTopNavigation(String JSONString){
        try {
            JSONObject obj = new JSONObject(JSONString);
            final String parsedTitle = obj.getString("t");

            JSONArray items = obj.getJSONArray("i");
            final List<TopNavigationItem> paresedTopNavigationItems = new ArrayList<>();

            if (items != null && items.length() > 0){
                for (int i = 0; i < items.length(); i++){
                    JSONObject item =  (JSONObject) items.get(i);
                    // Items lacking either required key are skipped rather than failing the whole
                    // list.
                    if (item == null || !item.has("t") || !item.has("a")){
                        continue;
                    }

                    boolean isRoot = item.has("r") && item.getString("r").equalsIgnoreCase("1");

                    paresedTopNavigationItems.add(new TopNavigationItem(
                            item.getString("t"),
                            item.getString("a"),
                            isRoot));
                }
            }

            if (parsedTitle != null) {
                // The title is set through runOnUiThread, so the parse itself may run on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(parsedTitle, paresedTopNavigationItems);
                    }
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing json ", e);
        }
    }

    /**
     * Root items finish this screen and ask the first screen to load the asset through
     * goBackToMainAndLoad; other items load the asset and open it in a new DisplayActivity on top
     * of this one.
     */
    private void showTopNavigationItems(){
        RegionSelectionDialog dialog = RegionSelectionDialog.newInstance(topNavigationItems);
        dialog.setOnItemClickListener(new RegionSelectionDialog.OnItemClickListener() {
            @Override
            public void onItemClick(RegionSelectionDialog regionSelectionDialog, TopNavigationItem topNavigationItem) {
                regionSelectionDialog.dismiss();
                final String assetId = topNavigationItem.getAssetId();

                if (topNavigationItem.isRoot()){
                    goBackToMainAndLoad(assetId, null);
                } else {
                    showAssetFromPushNotification(assetId, null);
                }
            }
        });

        dialog.show(getSupportFragmentManager());
    }

    /**
     * Builds one tab per layer group in order; groups of a type not handled in the switch add no
     * tab. On restore, only the tab at selectedTabIndex reuses the fragment the FragmentManager
     * kept, because onSaveInstanceState removed the others.
     */
    private void setupBottomBar(final Bundle savedInstanceState) {
        tabs = new ArrayList<>();
        final AssetInfo selectedAsset = data.getAssetWithId(selectedAssetId);

        FragmentManager fragmentManager = getSupportFragmentManager();

        for (LayerGroup layerGroup : selectedAsset.getLayerGroups()) {
            Log.d(TAG, "icon name: " + layerGroup.getIconName());
            DynamicFragment frag;
            switch (layerGroup.getType()) {
                case AUTO:
                    DisplayTabView autoTabView = new DisplayTabView(this);
                    autoTabView.setOnClickListener(this);
                    autoTabView.setText(layerGroup.getTitle());
                    autoTabView.setSvgName(layerGroup.getIconName());
                    // The group's first layer id both picks the layer for the DynamicFragment and
                    // serves as its fragment tag.
                    String layerId = layerGroup.getLayerIds().get(0);
                    // The AUTO case compares before adding its tab, so it uses tabs.size(); the
                    // other cases add first and use tabs.size() - 1. Either way, for
                    // selectedTabIndex 2 the third tab is the one that matches.
                    if (savedInstanceState != null && selectedTabIndex == tabs.size()
                            && fragmentManager.findFragmentByTag(layerId) != null) {
                        frag = (DynamicFragment) fragmentManager.findFragmentByTag(layerId);
                        autoTabView.addFragment(frag, layerId);
                    } else {
                        autoTabView.addFragment(DynamicFragment.newInstance(data, selectedAssetId, layerGroup.getLayerIds().get(0)), layerId);
                    }

                    tabs.add(autoTabView);
                    break;
                case INFO:
                    InfoFragment infoFragment;
                    DisplayTabView infoTabView = new DisplayTabView(this);
                    infoTabView.setOnClickListener(this);
                    // Unlike AUTO tabs, this tab shows a fixed string rather than the group title,
                    // and its fragment gets only the group's first layer, cast to InfoLayerInfo.
                    infoTabView.setText(R.string.title_news);
                    infoTabView.setSvgName(layerGroup.getIconName());
                    tabs.add(infoTabView);

                    if (savedInstanceState != null && selectedTabIndex == tabs.size() - 1
                            && fragmentManager.findFragmentByTag(InfoFragment.TAG) != null) {
                        infoFragment = (InfoFragment) fragmentManager.findFragmentByTag(InfoFragment.TAG);
                        infoTabView.addFragment(infoFragment, InfoFragment.TAG);
                    } else {
                        infoTabView.addFragment(InfoFragment.newInstance((InfoLayerInfo) data.getLayersForIds(layerGroup.getLayerIds()).get(0)), InfoFragment.TAG);
                    }
                    break;
                case CONTACT:
                    ContactFragment contactFragment;
                    DisplayTabView contactTabView = new DisplayTabView(this);
                    contactTabView.setText(R.string.title_contact);
                    contactTabView.setOnClickListener(this);
                    contactTabView.setSvgName(layerGroup.getIconName());
                    tabs.add(contactTabView);
                    if (savedInstanceState != null && selectedTabIndex == tabs.size() - 1
                            && fragmentManager.findFragmentByTag(ContactFragment.TAG) != null) {
                        contactFragment = (ContactFragment) fragmentManager.findFragmentByTag(ContactFragment.TAG);
                    } else {
                        contactFragment = ContactFragment.newInstance(data.getLayersForIds(layerGroup.getLayerIds()));
                    }

                    contactTabView.addFragment(contactFragment, ContactFragment.TAG);
                    break;
                case GALLERY:
                    GalleryFragment galleryFragment;
                    DisplayTabView galleryTabView = new DisplayTabView(this);
                    galleryTabView.setOnClickListener(this);
                    galleryTabView.setText(R.string.title_gallery);
                    galleryTabView.setSvgName(layerGroup.getIconName());
                    tabs.add(galleryTabView);
                    if (savedInstanceState != null && selectedTabIndex == tabs.size() - 1
                            && fragmentManager.findFragmentByTag(GalleryFragment.TAG) != null) {
                        galleryFragment = (GalleryFragment) fragmentManager.findFragmentByTag(GalleryFragment.TAG);
                    } else {
                        galleryFragment = GalleryFragment.newInstance(data.getLayersForIds(layerGroup.getLayerIds()));
                    }

                    galleryTabView.addFragment(galleryFragment, GalleryFragment.TAG);
                    break;
                case EVENT:
                case EVENT_LIST:
                    CalendarFragment calendarFragment;
                    DisplayTabView calendarTabView = new DisplayTabView(this);
                    calendarTabView.setText(R.string.title_calendar);
                    calendarTabView.setOnClickListener(this);
                    calendarTabView.setSvgName(layerGroup.getIconName());
                    tabs.add(calendarTabView);

                    if (savedInstanceState != null && selectedTabIndex == tabs.size() - 1
                            && fragmentManager.findFragmentByTag(CalendarFragment.TAG) != null) {
                        calendarFragment = (CalendarFragment) fragmentManager.findFragmentByTag(CalendarFragment.TAG);
                    } else {
                        calendarFragment = CalendarFragment.newInstance(data.getLayersForIds(layerGroup.getLayerIds()));
                    }

                    calendarTabView.addFragment(calendarFragment, CalendarFragment.TAG);
                    break;
                case PROMOTION:
                case PROMOTION_LIST:
                    PromoListFragment promoListFragment;
                    DisplayTabView promoTabView = new DisplayTabView(this);
                    promoTabView.setText(R.string.title_promo);
                    promoTabView.setOnClickListener(this);
                    promoTabView.setSvgName(layerGroup.getIconName());
                    tabs.add(promoTabView);

                    if (savedInstanceState != null && selectedTabIndex == tabs.size() - 1
                            && fragmentManager.findFragmentByTag(PromoListFragment.TAG) != null) {
                        promoListFragment = (PromoListFragment) fragmentManager.findFragmentByTag(PromoListFragment.TAG);
                    } else {
                        promoListFragment = PromoListFragment.newInstance(data.getLayersForIds(layerGroup.getLayerIds()));
                    }
                    promoTabView.addFragment(promoListFragment, PromoListFragment.TAG);
                    break;
            }
        }

        // With more than five tabs, only indices 0 to 3 stay visible; for 7 tabs, indices 4 to 6
        // are hidden and their groups are listed in the More dialog, while exactly 5 tabs all stay
        // visible. Hidden tabs are still added to the bar, so performClick can reach them.
        LinkedList<LayerGroup> moreLayerGroups = new LinkedList<>();
        for (int i = 0; i < tabs.size(); i++) {
            DisplayTabView tabView = tabs.get(i);

            if (tabs.size() > 5 && i > 3) {
                tabView.setVisibility(View.GONE);
                // Tab i is mapped back to layer group i, so this relies on each group before it
                // having produced a tab.
                moreLayerGroups.add(selectedAsset.getLayerGroups().get(i));
            }
            bottomBar.addView(tabView);
        }

        // The More tab is added after all tab views, so it sits at the end of the bar.
        if(moreLayerGroups.size() > 0) {
            setupMoreTab(selectedAsset, moreLayerGroups);
        }

        // Marking the saved tab as selected makes showData's later showTab call return early,
        // leaving in place the fragment that the FragmentManager re-added.
        if (savedInstanceState != null) {
            DisplayTabView currentTabView = tabs.get(selectedTabIndex);
            if (currentTabView != null) {
                currentTabView.setSelected(true);
            }
        }

        // Restores a pushed subfragment: the saved tag finds it in the FragmentManager, and it is
        // added to the selected tab's stack as its active fragment, with the bottom bar hidden. If
        // the fragment is gone, the screen finishes and the first screen is asked to show an
        // error.
        if (activeFragmentIndex > 0 && activeFragmentTag != null){
            bottomBar.setVisibility(View.GONE);
            DisplayTabView currentTabView = tabs.get(selectedTabIndex);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
            if (fragment == null){
                goBackToMainAndShowError();
                return;
            }

            currentTabView.addFragment(fragment, activeFragmentTag);
            currentTabView.setActiveFragment(fragment);
            activeFragmentIndex = 1;
        }

        // With one tab or none, the bar is hidden even when it was shown above.
        if (!displayTabBar()){
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a More tab that opens LayerGroupsDialog with a copy of the hidden groups.
     * selectedTabIndex - 4 is the selected tab's position among those groups: index 5 gives 1, and
     * a visible tab gives a negative value.
     */
    private void setupMoreTab(final AssetInfo selectedAsset, final LinkedList<LayerGroup> layersInDialog) {

        moreTab = new MoreTabView(this);

        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayerGroupsDialog dialog = LayerGroupsDialog.newInstance(selectedTabIndex - 4, new LinkedList<>(layersInDialog));
                dialog.setOnLayerGroupSelectedListener(new LayerGroupsDialog.OnLayerGroupSelectedListener() {
                    @Override
                    public void onLayerGroupSelected(LayerGroupsDialog dialog, LayerGroup layerGroup) {
                        dialog.dismiss();
                        // The chosen group is mapped back to its tab by its index in the asset's
                        // layer groups, and clicking that tab routes through onClick to showTab.
                        int tabIndex = selectedAsset.getLayerGroups().indexOf(layerGroup);
                        tabs.get(tabIndex).performClick();
                    }
                });
                dialog.show(getSupportFragmentManager());
            }
        });

        bottomBar.addView(moreTab);
    }

    /**
     * Removes every fragment except the active one of the selected tab before super saves the
     * fragment state, so only that fragment is restored later; setupBottomBar builds new ones for
     * the rest. The removal runs at once so it is finished before super.onSaveInstanceState.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Tabs are not set up yet while loading or after a loading error
        if (tabs != null) {
            ArrayList<Fragment> fragmentsToRemove = new ArrayList<Fragment>();
            for (DisplayTabView tabView : tabs) {
                if(!tabView.isSelected()) {
                    fragmentsToRemove.addAll(tabView.getFragments());
                } else {
                    for (Fragment f : tabView.getFragments()) {
                        if (tabView.getActiveFragment() != f) {
                            fragmentsToRemove.add(f);
                        }
                    }
                }
            }

            for (Fragment f : fragmentsToRemove) {
                ft.remove(f);
            }
        }

        // commitAllowingStateLoss is used because this commit runs while the state is being saved.
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

        super.onSaveInstanceState(outState);

        outState.putSerializable(EXTRA_CHANNEL, data);
        outState.putString(EXTRA_ASSET_ID, selectedAssetId);
        outState.putInt("selectedTabIndex", selectedTabIndex);
        outState.putInt("activeFragmentIndex", activeFragmentIndex);
        outState.putString("activeFragmentTag", activeFragmentTag);
        // The title is saved as text only; its navigation items are not kept, so a restored title
        // is not clickable.
        outState.putString("currentTitle",title.getText().toString());
    }

    /**
     * Returns null when selectedTabIndex is past the last tab, for example when the asset has no
     * tabs.
     */
    private DisplayTabView getSelectedTab() {
        if (tabs.size() > selectedTabIndex) {
            return tabs.get(selectedTabIndex);
        }

        return null;
    }

    @Override
    protected boolean handleBackPress() {
        if (super.handleBackPress()) {
            return true;
        }

        if (pushSettingView.isShown()){
            pushSettingView.hide();
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0){
            if (NetworkErrorFragment.TAG.equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())){
                fragmentManager.popBackStack();
                return true;
            }
        }

        finishWithSelectedAsset();

        return true;
    }


	//-------------------------------------------------------
	// Fragment Interaction methods
	//-------------------------------------------------------

    private boolean displayTabBar(){
        // The bar is worth showing only when there is more than one tab to switch between.
        return tabs != null && tabs.size() > 1;
    }

    /**
     * Pushes a fragment onto the selected tab's stack: the outgoing fragment is detached, which
     * keeps its state, and the new one is added to the container under the tag. Index and tag are
     * recorded for saving. Pending transactions run at once so the fragment exists before the
     * title changes, and a null title keeps the current one.
     */
    private void showSubfragment(Fragment newFragment, String tag, String title) {

        DisplayTabView currentTabView = getSelectedTab();
        // For example, onTileSelected passes a null fragment for a layer of an unhandled type;
        // such calls change nothing.
        if (currentTabView == null || currentTabView.getActiveFragment() == null || newFragment == null || tag == null) {
            // Something is off, do bailout.
            return;
        }

        Fragment currentFragment = currentTabView.getActiveFragment();
        String currentFragmentTag = currentTabView.getTagForFragment(currentFragment);

        currentTabView.addFragment(newFragment, tag);
        currentTabView.setActiveFragment(newFragment);

        activeFragmentIndex = currentTabView.getCurrentlyActiveFragmentIndex();
        activeFragmentTag = tag;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_left);

        // The outgoing fragment is detached only while the FragmentManager still knows it under
        // its tag.
        if (currentFragment!=null && fragmentManager.findFragmentByTag(currentFragmentTag) != null) {
            ft.detach(currentFragment);
        }

        ft.add(R.id.fragment_container, newFragment, tag);
        ft.commit();
        fragmentManager.executePendingTransactions();
        // update our top bar
        if (title != null) {
            setTitle(title, null);
        }
    }

    @Override
    public void onScanRequested() {
        if (startScanner()) {
            forwardScanResult = true;
        }
    }

    @Override
    public void onEventSelected(CalendarLayerInfo eventInfo) {
        if (eventInfo == null){
            return;
        }

        EventFragment frag = new EventFragment();
        frag.setData(eventInfo);
        showSubfragment(frag, CALENDAR_EVENT_FRAGMENT_TAG, eventInfo.getTitle());
    }

    @Override
    public void onPromoSelectedLayer(LayerInfo selectedLayer) {
        if (selectedLayer == null){
            return;
        }

        boolean isApp = selectedLayer instanceof AppLayerInfo;
        boolean isPromo = selectedLayer instanceof PromotionLayerInfo;
        boolean isOffer = selectedLayer instanceof OfferLayerInfo;

        if (!isApp && !isPromo && !isOffer){
            return;
        }

        String tag;
        Fragment fragment;

        if (isApp){
            tag = PROMO_APP_FRAGMENT_TAG;
            fragment = new WebviewFragment();
            String url = selectedLayer.getUrl() + "?user=" + ManagerProvider.getAuthManager().getUserId()
                    + "&layer=" +  selectedLayer.getLayerId()
                    + "&asset=" +  selectedAssetId
                    + "&channel=" + data.getChannelId();
            ((WebviewFragment) fragment).setUrl(url);
        } else if (isPromo){
            tag = PROMO_PROMO_FRAGMENT_TAG;
            fragment = new PromotionFragment();
            ((PromotionFragment) fragment).setPromoData((PromotionLayerInfo) selectedLayer);
        } else {
            tag = PROMO_OFFER_FRAGMENT_TAG;
            fragment = DynamicFragment.newInstance(data, selectedAssetId, selectedLayer.getLayerId());
        }

        showSubfragment(fragment, tag, selectedLayer.getTitle());
    }

    @Override
    public void onTileSelected(String layerId, String assetId) {

        if (layerId != null && assetId == null) {
            LayerInfo layer = null;
            // The layer is looked up across the whole channel, comparing ids without regard to
            // case; an unknown id ends the call.
            for (LayerInfo cur : data.getLayers()) {
                if (cur.getLayerId().equalsIgnoreCase(layerId)) {
                    layer = cur;
                    break;
                }
            }

            if (layer == null) {
                return;
            }

            // The break leaves only the inner loop, so when several assets contain the layer the
            // last one wins.
            String layerAssetId = null;
            for (AssetInfo currentAsset : data.getAssets()) {
                for (String currentLayerId : currentAsset.getLayerIds()) {
                    if (currentLayerId.equalsIgnoreCase(layer.getLayerId())) {
                        layerAssetId = currentAsset.getAssetId();
                        break;
                    }
                }
            }

            Fragment newFragment = null;
            // The first matching branch wins, so a website or info layer never reaches the gallery
            // check, and the gallery check comes before the contact and calendar types.
            if (layer instanceof WebsiteLayerInfo) {
                newFragment = new WebviewFragment();
                ((WebviewFragment)newFragment).setUrl(layer.getUrl());
            } else if (layer instanceof InfoLayerInfo) {
                newFragment = InfoFragment.newInstance((InfoLayerInfo) layer);
            } else if (layer.getLayerGroupType() == Print4DConstants.LAYER_GROUP_TYPE_GALERY) { // handle we are in a gallery
                newFragment = GalleryFragment.newInstance(Collections.singletonList(layer));
            } else if (layer instanceof ContactLayerInfo) {
                newFragment = ContactFragment.newInstance(Collections.singletonList(layer));
            } else if (layer instanceof CalendarLayerInfo) {
                newFragment = new EventFragment();
                ((EventFragment)newFragment).setData((CalendarLayerInfo) layer);
            } else if (layer instanceof AppLayerInfo ||
                    layer instanceof PromotionLayerInfo ||
                    layer instanceof OfferLayerInfo) {
                if (layer instanceof AppLayerInfo){
                    newFragment = new WebviewFragment();
                    String url = layer.getUrl() + "?user=" + ManagerProvider.getAuthManager().getUserId()
                            + "&layer=" +  layer.getLayerId();
                    // Unlike onPromoSelectedLayer, the asset parameter is the asset that owns the
                    // layer and is added only when one was found.
                    if (layerAssetId != null) {
                        url += "&asset=" + layerAssetId;
                    }
                    url+="&channel=" + data.getChannelId();

                    ((WebviewFragment) newFragment).setUrl(url);
                } else if (layer instanceof PromotionLayerInfo){
                    newFragment = new PromotionFragment();
                    ((PromotionFragment) newFragment).setPromoData((PromotionLayerInfo) layer);
                } else {
                    // The offer view is built for the owning asset, which is null when no asset
                    // lists the layer.
                    newFragment = DynamicFragment.newInstance(data, layerAssetId, layer.getLayerId());
                }
            }

            // The layer id serves as the fragment tag, so each layer gets its own tag.
            showSubfragment(newFragment, layer.getLayerId(), layer.getTitle());

        } else if (assetId != null) {
            showAssetFromPushNotification(assetId, layerId);
        }
    }

    @Override
    protected void onSideMenuToggle(boolean open) {
        if (open) {
            pushSettingView.hide();
        }
    }

    @Override
    public void onClick(final View view) {
        Print4DManager.printMemoryInfo();
        for (DisplayTabView tabView : tabs) {
            if (tabView == view) {
                showTab(tabView);
                break;
            }
        }
        Print4DManager.printMemoryInfo();
    }

	//-------------------------------------------------------
	// menu methods
	//-------------------------------------------------------

    @Override
    protected void onSideMenuItemClick(SideMenuItem item) {
        switch (item) {
            case START:
                String startAssetId = (String) item.getTag();
                showAssetFromPushNotification(startAssetId, null);
                break;
            case HOME:
                startAssetId = ManagerProvider.getAuthManager().getStartAssetId();
                goBackToMainAndLoad(startAssetId, null);
                break;
            case SEARCH:
                String searchTerm = (String) item.getTag();
                performSearch(searchTerm);
                break;
            case BOOKMARKS:
                BookmarksActivity.startInstance(this);
                break;
            case SCANNER:
                startScanner();
                break;
            case INFO:
                InfoActivity.startInstance(this);
                break;
            case VIDEO:
                String videoId = (String) item.getTag();
                // Strip the 10 character prefix of the video tag
                videoId = videoId.substring(10);
                // The video plays in YoutubeActivity when the id is not empty and the YouTube app
                // can take the intent; otherwise the embed page for the id is opened with a
                // generic view intent.
                if (videoId.length() > 0 && YouTubeIntents.canResolvePlayVideoIntent(this)) {
                    YoutubeActivity.startInstance(this, videoId);
                } else {
                    String fallbackUrl = "http://www.youtube.com/embed/" + videoId;
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse(fallbackUrl));
                    startActivity(urlIntent);
                }
                break;
            case BASKET:
                String basketUrl = (String) item.getTag();
                WebviewFragment basketFragment = new WebviewFragment();
                basketFragment.setUrl(basketUrl);
                showSubfragment(basketFragment, basketUrl, getString(R.string.menu_item_basket));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (data.getSelectedAsset() != null && data.getSelectedAssetId() != null) {
                    if (ManagerProvider.getBookmarkManager().isBookmarkedLocally(data.getSelectedAssetId())){
                        unBookmarkCurrentAsset();
                    } else {
                        bookmarkCurrentAsset();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After the delete request, the prompt is hidden and the star cleared whatever the request's
     * outcome.
     */
    private void unBookmarkCurrentAsset() {
        if (data == null || data.getSelectedAssetId() == null) {
            return;
        }

        ManagerProvider.getBookmarkManager().deleteBookmarks(Collections.singleton(data.getSelectedAssetId()), new RequestCallback<String>() {
            @Override
            public void onResponse(boolean success, String result) {
                pushSettingView.hide();
                setupBookmarkIcon(false);
            }
        });
    }

    /**
     * The UI changes only when a bookmark object comes back; the push prompt appears only when the
     * optional_push resource is true.
     */
    private void bookmarkCurrentAsset() {
        if (data == null || data.getSelectedAssetId() == null) {
            return;
        }

        ManagerProvider.getBookmarkManager().createBookmark(data, true, new RequestCallback<Bookmark>() {
            @Override
            public void onResponse(boolean success, Bookmark bookmark) {
                if (bookmark != null) {
                    if (getResources().getBoolean(R.bool.optional_push)) {
                        pushSettingView.show();
                    }

                    setupBookmarkIcon(true);
                }
            }
        });
    }

	//-------------------------------------------------------
	// tab methods
	//-------------------------------------------------------

    private void showTab(DisplayTabView tabView) {
        if (tabView.isSelected()) {
            return;
        }

        DisplayTabView currentTabView = getSelectedTab();
        Fragment currentFragment = null;
        String currentFragmentTag = null;
        if (currentTabView != null && currentTabView.getActiveFragment() != null) {
            currentFragment = currentTabView.getActiveFragment();
            currentFragmentTag = currentTabView.getTagForFragment(currentFragment);
        }

        prepareTabSwitch();

        tabView.setSelected(true);
        selectedTabIndex = tabs.indexOf(tabView);

        if (moreTab != null) {
            // The More tab lights up when a hidden tab is shown: with 7 tabs, index 4 highlights
            // it and index 3 does not.
            moreTab.setSelected(tabs.size() > 5 && selectedTabIndex > 3);
        }

        Fragment newFragment = tabView.getActiveFragment();
        String newFragmentTag = tabView.getTagForFragment(newFragment);
        // The saved subfragment state follows the tab now shown: index 0 when its root fragment
        // is active.
        activeFragmentIndex = tabView.getCurrentlyActiveFragmentIndex();
        activeFragmentTag = newFragmentTag;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (currentFragment!=null && fragmentManager.findFragmentByTag(currentFragmentTag) != null) {
            ft.detach(currentFragment);
        }

        // On a tab's first visit the FragmentManager does not know the tag, so the fragment is
        // added; later visits re-attach the detached instance.
        if (fragmentManager.findFragmentByTag(newFragmentTag) == null) {
            ft.add(R.id.fragment_container, newFragment, newFragmentTag);
        } else {
            ft.attach(newFragment);
        }

        ft.commit();
        fragmentManager.executePendingTransactions();

        if (newFragment instanceof DynamicFragment){
            DynamicFragment frag = (DynamicFragment) newFragment;
            String tabTitle = frag.getTopTitle();
            if (tabTitle != null){
                setTitle(tabTitle, null);
                return;
            }

            String tabNavJSON = frag.getTopItemsJSON();
            if (tabNavJSON!= null){
                parseAndShowTopNavigation(tabNavJSON);
                return;
            }
        }

        // Fallback for default title
        AssetInfo selectedAsset = data.getAssetWithId(selectedAssetId);
        if (selectedAsset != null && selectedAsset.getTitle() != null) {
            setTitle(selectedAsset.getTitle(), null);
        } else {
            setTitle("", null);
        }
    }

	//-------------------------------------------------------
	// other methods
	//-------------------------------------------------------

    public void onRetryClick(View view){
        finish();
    }

    /**
     * With true, a new DisplayActivity is started with neither channel nor asset id; its onCreate
     * lands in the error branch and shows the error view. With false, the error view is shown in
     * this screen.
     */
    private void showLoadingNewAssetError(boolean shouldFinishOnError){

        setLoading(false);
        if (shouldFinishOnError){
            startInstance(this, (ChannelInfo) null, null);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showNoResult(){
        if (!SystemUtil.isNetworkAvailable()){
            showLoadingNewAssetError(true);
        } else {
            super.showNoResult();
        }
    }

    /**
     * Opens the loaded channel in a child DisplayActivity for result, adding the layer id only
     * when one was given; null data shows the error screen instead.
     */
    private void displayNewAsset(ChannelInfo newData, String assetId, String layerId) {
        Intent intent = new Intent(this, DisplayActivity.class);

        if (newData != null){
            intent.putExtra(EXTRA_CHANNEL, newData);
            intent.putExtra(EXTRA_ASSET_ID, assetId);

            if (layerId != null){
                intent.putExtra(EXTRA_LAYER_ID, layerId);
            }

            this.startActivityForResult(intent, SHOW_NEW_ASSET);
        } else {
            showLoadingNewAssetError(true);
        }
    }

    /**
     * Names the activity that lists search results; showSearchResultList fills this intent and
     * starts it.
     */
    public Intent getSearchResultIntent() {
        return new Intent(this, SearchResultActivity.class);
    }

    //-------------------------------------------------------
    // FileChooser stuff
    //-------------------------------------------------------

    @Override
    public void onFileChooserRequested() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
    }

	//-------------------------------------------------------
	// ActivityResult stuff
	//-------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Uri result = null;

        if (resultCode == Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT){
            goBackToMainAndShowError();
            return;
        }
        else if (resultCode == RESULT_CANCELED && requestCode != FILECHOOSER_RESULTCODE && requestCode != Print4DConstants.SHOW_ATTACHMENT_REQUEST_CODE) {
            isShowingScanner = false;
            forwardScanResult = false;
            cancelActivity();
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_ACTIVITY:
                // Back from PermissionActivity: the scanner starts only when the camera permission
                // is now held.
                if (PermissionActivity.hasCameraPermission(this)) {
                    startScanner();
                }
                break;

            case SHOW_STREAMING_VIDEO:
                if (resultCode == RESULT_OK) {
                    // Same handling as a scan result
                    showScannerResult(intent, false);
                    return;
                } else if (resultCode == VideoPlayer.VIDEO_RESULT_ERROR) {
                    try {
                        // The error path is opened as video in another app; any failure, such as a
                        // null intent, is logged and ignored.
                        String path = intent.getStringExtra("videoErrorPath");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setDataAndType(Uri.parse(path), "video/*");
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR", e);
                    }
                    return;
                }
                break;

            case SHOW_SEARCH_RESULT:
                break;

            case TRACKED_ITEM:
                isShowingScanner = false;
                // The forward flag is read and cleared before use, so it covers only this one
                // scan.
                boolean shouldForward = forwardScanResult;
                forwardScanResult = false;
                if (resultCode == RESULT_OK) {
                    showScannerResult(intent, shouldForward);
                    return;
                }

                break;

            case FILECHOOSER_RESULTCODE:
                // A canceled or empty choice still reaches the fragment, as a null Uri.
                if(intent!=null && resultCode== RESULT_OK){
                    result=intent.getData();
                }

                DisplayTabView currentTabView = getSelectedTab();
                if (currentTabView != null && currentTabView.getActiveFragment() != null) {
                    Fragment currentFragment = currentTabView.getActiveFragment();
                    if (currentFragment instanceof ForwardFileChooserResultListener){
                        ((ForwardFileChooserResultListener) currentFragment).handleFileChooserResult(result);
                    }
                    // The method returns only when there is an active fragment; otherwise it falls
                    // through to the common tail.
                    return;
                }
                break;

            case Print4DConstants.SHOW_ATTACHMENT_REQUEST_CODE:
                // The web layer opened its download with this code; it empties its downloads
                // folder once the viewer returns.
                DisplayTabView downloadTabView = getSelectedTab();
                // The result is handed to the active fragment's own onActivityResult.
                if (downloadTabView != null && downloadTabView.getActiveFragment() != null) {
                    downloadTabView.getActiveFragment().onActivityResult(requestCode, resultCode, intent);
                }
                break;
        }

        // A child DisplayActivity that finished with "done" only ends loading here. Any other
        // RESULT_FIRST_USER result is a main-load request, passed on with the same asset and layer
        // extras, so the chain of screens unwinds to the first one.
        if (resultCode == RESULT_FIRST_USER && intent != null){
            String goAction = intent.getStringExtra("action");
            if (goAction != null && goAction.equalsIgnoreCase("done")){
                setLoading(false);
            } else {
                // Load asset id and layer id
                String mainAssetId = intent.getStringExtra("main load asset");
                goBackToMainAndLoad(mainAssetId, intent.getStringExtra("main load layer"));
            }
        } else {
            setLoading(false);
        }
    }

    private void cancelActivity() {
        // An empty intent goes with RESULT_CANCELED, and a parent DisplayActivity that receives it
        // cancels too.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Its "done" action tells a parent DisplayActivity only to stop loading; the selected asset id
     * is included for the caller.
     */
    private void finishWithSelectedAsset() {
        Intent intent = new Intent();
        intent.putExtra("selected asset", selectedAssetId);
        intent.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * The layer extra is added only when present; the receiver reads the same keys in its
     * RESULT_FIRST_USER tail.
     */
    private void goBackToMainAndLoad(String assetId, String layerId) {
        Log.d(TAG, "goBackToMainAndLoad " + selectedAssetId + " "
                + (data != null && data.getSelectedAsset() != null ? data.getSelectedAsset().getTitle() : null));
        Intent intent = new Intent();
        intent.putExtra("main load asset", assetId);
        if (layerId != null){
            intent.putExtra("main load layer", layerId);
        }

        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * A parent DisplayActivity receiving this result code does the same, so the error reaches the
     * first screen.
     */
    private void goBackToMainAndShowError() {
        setResult(Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT, new Intent());
        finish();
    }

    /**
     * In forward mode the asset id, or else the first asset of a search response, goes to the
     * active fragment if it implements ForwardScanResultListener; otherwise the result is dropped.
     * Without forwarding, a search response opens the list, a bare asset id is fetched and opened,
     * and a channel opens directly.
     */
    private void showScannerResult(Intent intent, boolean forwardResult) {
        final String assetId = intent.getStringExtra("asset_id");
        final String layerId = intent.getStringExtra("layer_id");
        final ChannelInfo newData = (ChannelInfo) intent.getSerializableExtra("channel from search");
        final SearchResponse searchResponse = (SearchResponse) intent.getSerializableExtra("search result");

        if (forwardResult) {
            DisplayTabView currentTabView = getSelectedTab();
            if (currentTabView == null || currentTabView.getActiveFragment() == null) {
                // Something is off, do bailout.
                return;
            }

            Fragment currentFragment = currentTabView.getActiveFragment();
            if (currentFragment instanceof ForwardScanResultListener){
                if (assetId != null) {
                    ((ForwardScanResultListener) currentFragment).handleScannerResult(assetId);
                } else if (searchResponse != null) {
                    List<PublishedAssetData> assetList = searchResponse.getAssets();
                    if (assetList != null && assetList.size() > 0){
                        ((ForwardScanResultListener) currentFragment).handleScannerResult(assetList.get(0).getAssetId());
                    }
                }
            }
        } else {

            if(searchResponse != null) {
                showSearchResultList(searchResponse);
            } else if (newData == null) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAssetFromPushNotification(assetId, layerId);
                    }
                });
            } else {
                displayNewAsset(newData, assetId, layerId);
            }
        }
    }

    /**
     * Starts the result list for result under SHOW_SEARCH_RESULT.
     */
    private void showSearchResultList(SearchResponse response) {
        if (response == null){
            return;
        }

        Intent intent = getSearchResultIntent();
        if (intent != null){
            intent.putExtra("search_response", response);
            this.startActivityForResult(intent, SHOW_SEARCH_RESULT);
        }
    }

    /**
     * Returns true only when the scanner was launched. Checks run in order: a scanner already
     * open, then no network (which sends an error to the first screen), then a missing camera
     * permission, which is requested.
     */
    private boolean startScanner() {
        // Test if a scanner is already opened
        if (isShowingScanner) {
            return false;
        }

        // Test for network errors
        if (!SystemUtil.isNetworkAvailable()) {
            goBackToMainAndShowError();
            return false;
        }

        if (!PermissionActivity.hasCameraPermission(this)) {
            // The answer arrives in onRequestPermissionsResult under
            // REQUEST_CODE_CAMERA_PERMISSION.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PermissionActivity.REQUEST_CODE_CAMERA_PERMISSION);
            return false;
        }

        Print4DManager.printMemoryInfo();

        isShowingScanner = true;
        ScannerActivity.startActivity(this, TRACKED_ITEM);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionActivity.REQUEST_CODE_CAMERA_PERMISSION:
                if (PermissionActivity.hasCameraPermission(this)) {
                    startScanner();
                } else {
                    PermissionActivity.startInstance(this, Manifest.permission.CAMERA, REQUEST_CODE_PERMISSION_ACTIVITY);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent means later getIntent calls, such as showData reading the layer
        // id, see it instead of the launching one.
        setIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            performSearch(query);
        }
    }

    /**
     * Each accepted result shape goes through showScannerResult without forwarding. A
     * SearchResponse with assets opens the list, and a PublishedAssetData has its asset id
     * fetched. A ChannelInfo with an id and a first asset that has layers opens with its selected
     * asset. Any other result calls showNoResult.
     */
    private void performSearch(final String query){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(true);
                ManagerProvider.getAssetInfoManager().searchByQuery(query, new RequestCallback<Serializable>() {
                    @Override
                    public void onResponse(boolean success, Serializable searchResult) {
                        if (!isRunning()) {
                            return;
                        }

                        setLoading(false);
                        if (searchResult != null && searchResult instanceof SearchResponse && ((SearchResponse) searchResult).getAssets() != null && ((SearchResponse) searchResult).getAssets().size() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("search result", searchResult);
                            showScannerResult(resultIntent, false);
                        } else if (searchResult != null && searchResult instanceof PublishedAssetData) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("asset_id", ((PublishedAssetData) searchResult).getAssetId());
                            showScannerResult(resultIntent, false);
                        } else if (searchResult != null && searchResult instanceof ChannelInfo && ((ChannelInfo) searchResult).getChannelId() != null
                                && ((ChannelInfo) searchResult).getAssets() != null && ((ChannelInfo) searchResult).getAssets().size() > 0
                                && ((ChannelInfo) searchResult).getAssets().get(0).getLayers() != null && ((ChannelInfo) searchResult).getAssets().get(0).getLayers().size() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("asset_id", ((ChannelInfo) searchResult).getSelectedAssetId());
                            resultIntent.putExtra("channel from search", searchResult);
                            showScannerResult(resultIntent, false);
                        } else {
                            showNoResult();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the runtime to run finalizers and collect garbage, then deselects every tab so that
     * only the tab showTab selects next is marked; onSaveInstanceState relies on that mark to keep
     * one tab's fragment.
     */
    private void prepareTabSwitch() {
        System.runFinalization();
        System.gc();

        for (DisplayTabView element : tabs) {
            element.setSelected(false);
        }
    }

}
