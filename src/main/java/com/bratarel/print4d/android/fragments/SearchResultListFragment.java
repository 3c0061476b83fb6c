/*
 * Lists the assets of a SearchResponse and reports the tapped one to its host activity. The
 * response comes from the "response" argument on first creation, or from saved state after
 * recreation, and is saved under the same key. The list is filled in onActivityCreated, after
 * onCreateView has returned the inflated layout, because the ListView is looked up through
 * getView().
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.PublishedAssetData;
import com.bratarel.print4d.android.data.SearchResponse;

import java.util.List;

public class SearchResultListFragment extends Fragment {
    private SearchResponse response;

    private OnAssetSelectedListener assetSelectedListener;

    public interface OnAssetSelectedListener{
        void onAssetSelected(PublishedAssetData asset);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("response", response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        displayListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container no view is created and the response is left unread.
        if (container == null) {
            return null;
        }
        if (savedInstanceState != null) {
            response = (SearchResponse) savedInstanceState.getSerializable("response");
        }else{
            // On first creation the arguments bundle must carry the response under "response".
            response = (SearchResponse) getArguments().getSerializable("response");
        }
        return inflater.inflate(R.layout.search_result_list_layout, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach, with a message naming the activity, when the host cannot receive
            // selections.
            assetSelectedListener = (OnAssetSelectedListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAssetSelectedListener");
        }
    }

    private void displayListView() {
        final List<PublishedAssetData> results = response.getAssets();
        // The resource id only matters to ArrayAdapter's own row creation, which
        // SearchResultListAdapter's getView replaces.
        SearchResultListAdapter dataAdapter = new SearchResultListAdapter(getActivity(), R.id.listOfResults, results);
        ListView listView = (ListView) getView().findViewById(R.id.listOfResults);
        listView.setAdapter(dataAdapter);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's PublishedAssetData for the tapped row,
                // passed straight to the host.
                assetSelectedListener.onAssetSelected((PublishedAssetData) parent.getItemAtPosition(position));
            }
        });
    }
}
