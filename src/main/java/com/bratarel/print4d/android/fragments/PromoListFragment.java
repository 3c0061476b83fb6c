/*
 * Lists app, promotion and offer layers and reports a tapped entry to the host activity.
 * newInstance keeps only those three types and stores them as a serialized argument. onCreate
 * restores the list from saved state or arguments, and onViewCreated binds it to a ListView
 * through PromoListAdapter. onAttach requires the host activity to implement
 * OnPromoSelectedListener.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing app, promotion and offer layers.
 */
public class PromoListFragment extends Fragment {

    public static final String TAG = PromoListFragment.class.getSimpleName();

    private static final String ARG_LAYERS = TAG + ".ARG_LAYERS";

    /**
     * Held as an ArrayList because it is stored and restored with putSerializable and
     * getSerializable.
     */
    private ArrayList<LayerInfo> layers;
    private OnPromoSelectedListener promoSelectedListener;

    public PromoListFragment() {
    }

    public static PromoListFragment newInstance(List<LayerInfo> layers) {
        ArrayList<LayerInfo> filteredLayes = new ArrayList<>();
        // Entries keep their input order, and any layer of another type is dropped.
        for (LayerInfo info : layers) {
            if (!(info instanceof AppLayerInfo) && !(info instanceof PromotionLayerInfo) && !(info instanceof OfferLayerInfo)) {
                // The exception is created only to attach a stack trace to the log entry and is
                // never thrown, so building the list continues.
                Log.e(TAG, "Layer does not have appropriate type! ", new ClassCastException());
                continue;
            }
            filteredLayes.add(info);
        }

        PromoListFragment fragment = new PromoListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LAYERS, filteredLayes);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first, so after recreation the list written in
        // onSaveInstanceState is used instead of the arguments.
        if (savedInstanceState != null) {
            layers = (ArrayList<LayerInfo>) savedInstanceState.getSerializable(ARG_LAYERS);
        } else {
            layers = (ArrayList<LayerInfo>) getArguments().getSerializable(ARG_LAYERS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_LAYERS, layers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.promo_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up the listview
        displayListView(view);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting at attach time makes a host without the interface fail as soon as the fragment
        // attaches, with a message naming the activity.
        try {
            promoSelectedListener = (OnPromoSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPromoSelectedListener");
        }
    }

    private void displayListView(View view) {
        PromoListAdapter dataAdapter = new PromoListAdapter(getActivity(), R.id.listOfPromos, layers);

        ListView listView = (ListView) view.findViewById(R.id.listOfPromos);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapter);
        // Text filtering is turned on for the list, and any filtering runs through the adapter.
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the list the adapter shows, filtered or not, so the click
                // maps to the displayed entry.
                promoSelectedListener.onPromoSelectedLayer((LayerInfo) parent.getItemAtPosition(position));
            }
        });

    }

    /**
     * Implemented by the host activity; it receives the LayerInfo of the tapped row.
     */
    public interface OnPromoSelectedListener {

        // called when a list entry is selected
        public void onPromoSelectedLayer(LayerInfo layer);
    }
}
