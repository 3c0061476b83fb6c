/*
 * Lists the results of a search, opens a chosen asset, and passes that screen's outcome back to
 * its own caller. The SearchResponse comes from the launching intent or from saved state and is
 * handed to a SearchResultListFragment. Choosing an entry loads the asset's channel through the
 * asset info manager and starts the display screen under SHOW_NEW_ASSET. onActivityResult then
 * either keeps the list or finishes with a result for the caller: an error signal, a cancel, or an
 * asset and layer to load in main.
 */
package com.bratarel.print4d.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;
import com.bratarel.print4d.android.fragments.NetworkErrorFragment;
import com.bratarel.print4d.android.fragments.SearchResultListFragment;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.webservices.RequestCallback;
import com.bratarel.print4d.android.webservices.manager.ManagerProvider;

/**
 * view to show an overview of results from a search query
 */

public class SearchResultActivity extends BaseActivity implements SearchResultListFragment.OnAssetSelectedListener {
    public static final String TAG = "SearchResultActivity";

    /**
     * Request code for the display screen; onActivityResult reads cancel and RESULT_FIRST_USER
     * specially only under this code.
     */
    private static final int SHOW_NEW_ASSET = 19;

    private FragmentManager fm = getSupportFragmentManager();

    private SearchResponse searchResponse;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_search_result);
        setupToolbar();
        setLoading(false); //make sure the loading screen in invisible

        title = (TextView) findViewById(R.id.title);

        // After a restart the saved response is used instead of the intent's, read under the same
        // key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            searchResponse = (SearchResponse) savedInstanceState.getSerializable("search_response");
        } else {
            searchResponse = (SearchResponse) getIntent().getSerializableExtra("search_response");
        }

        showSearchResponse();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // remove title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Toolbar titles are cleared because the search string is shown in the separate title
        // view.
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
    }

    @Override
    public void onBackPressed() {
        // Uses the same RESULT_FIRST_USER with action "done" result as the scanner, here sent to
        // this activity's own caller.
        Intent result = new Intent();
        result.putExtra("action", "done");
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putSerializable("search_response", searchResponse);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void showAssetFromPushNotification(final String assetToLoadId, final String layerToLoadId) {

       // Posts to the UI thread so that the loading state and the request both start there, even
       // when this is called from another thread.
       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(true);
                ManagerProvider.getAssetInfoManager().retrieveChannelByAssetId(assetToLoadId, new RequestCallback<ChannelInfo>() {
                    @Override
                    public void onResponse(boolean success, ChannelInfo response) {
                        // A failed request, or a success with a null channel inside
                        // displayNewAsset, shows the network error fragment in place of the list.
                        if (success) {
                            displayNewAsset(response, assetToLoadId, layerToLoadId);
                        } else {
                            showLoadingNewAssetError();
                        }
                    }
                });
            }
        });
    }

    /**
     * shows the search results in the list fragment
     */
    private void showSearchResponse() {

        if (searchResponse != null) {
            title.setText(searchResponse.getSearchString());

            FragmentTransaction transaction = fm.beginTransaction();

            // The fragment is created only once; after recreation the one the fragment manager
            // restored is put back under the same tag, not a new copy with fresh arguments.
            if (fm.findFragmentByTag("search_list") == null) {
                SearchResultListFragment frag = new SearchResultListFragment();

                Bundle args = new Bundle();
                args.putSerializable("response", searchResponse);

                frag.setArguments(args);
                transaction.replace(R.id.content_fragment, frag, "search_list");
            } else {
                transaction.replace(R.id.content_fragment, fm.findFragmentByTag("search_list"), "search_list");
            }
            // commit new changes to UI
            transaction.commit();
        }
    }

    @Override
    public void onAssetSelected(PublishedAssetData asset) {
        // A selection from the list takes the same path as a push, with no layer.
        showAssetFromPushNotification(asset.getAssetId(), null);
    }

    private void showLoadingNewAssetError() {
        setLoading(false);
        // The loading screen is hidden before the error fragment replaces the list content.
        NetworkErrorFragment.showInContainer(getSupportFragmentManager(), R.id.content_fragment, true);
    }


    private void displayNewAsset(ChannelInfo response, String assetToLoadId, String layerToLoadId) {
        Intent i = getDisplayIntent();
        if (i != null && response != null) {
            i.putExtra("data", response);
            i.putExtra("selectedAssetId", assetToLoadId);
            if(layerToLoadId != null){
                i.putExtra("selectedLayerId", layerToLoadId);
            }
            // selectedLayerId is set only when a layer was given.
            startActivityForResult(i, SHOW_NEW_ASSET);
        } else {
            showLoadingNewAssetError();
        }
    }

    /**
     * @return Intent that loads the DisplayActivity
     */
    public Intent getDisplayIntent() {
        // Public, so a subclass can open a different display screen; displayNewAsset treats a null
        // return as an error.
        return new Intent(this, DisplayActivity.class);
    }

    private void goBackToMainAndShowError() {
        Intent result = new Intent();
        setResult(Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT, result);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // An error signal from the child is passed up for any request code, so the caller goes
        // back to main and shows the error.
        if (resultCode == Print4DConstants.SHOW_ERROR_IN_MAIN_AND_QUIT) {
            goBackToMainAndShowError();
            return;
        }

        if (requestCode == SHOW_NEW_ASSET) {
            if (resultCode == RESULT_CANCELED) {
                cancelActivity();
                return;
            } else if (resultCode == RESULT_FIRST_USER) {
                // A RESULT_FIRST_USER result must carry an intent, because data is read here
                // without a null check.
                String action = data.getStringExtra("action");
                if (action != null && action.equalsIgnoreCase("done")) {
                    setLoading(false);
                } else {
                    // Any other RESULT_FIRST_USER passes the child's ids up; for example, no
                    // action, asset "a1" and a null layer give a result with only "main load
                    // asset" set to "a1".
                    goBackToMainAndLoad(data.getStringExtra("main load asset"), data.getStringExtra("main load layer"));
                }
                return;
            }
        }
        // RESULT_OK, any other code, or any other request code only hides the loading screen and
        // keeps the list.
        setLoading(false);
    }

    private void goBackToMainAndLoad(String assetId, String layerId) {
        Intent result = new Intent();
        result.putExtra("main load asset", assetId);
        if (layerId != null) {
            result.putExtra("main load layer", layerId);
        }
        setResult(RESULT_FIRST_USER, result);
        finish();
    }

    /**
     * cancel ths activity
     */
    private void cancelActivity() {
        Intent result = new Intent();
        // An empty intent goes with the cancel, so the caller receives a non-null data object.
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
