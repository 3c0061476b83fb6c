/*
 * Shows a list of layers as swipeable pages, one GalleryPageFragment per layer, with a dot
 * indicator under the pager. newInstance copies the list into the arguments. onCreate takes the
 * list from saved state when present, otherwise from the arguments, and onSaveInstanceState stores
 * it again under the same key. The inner adapter reads the list from the enclosing fragment, so
 * the list must be loaded in onCreate before the view is built.
 */
package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.LayerInfo;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment {

    public static final String TAG = "GalleryFragment";
    /**
     * A single key serves both the creation arguments and the saved instance state.
     */
    private static final String ARG_LAYERS = TAG + ".ARG_LAYERS";

    private ArrayList<LayerInfo> galleryLayers;

    public static GalleryFragment newInstance(List<LayerInfo> layersList) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because a Bundle needs a Serializable value. Its
        // LayerInfo elements must themselves serialize when the bundle is written.
        args.putSerializable(ARG_LAYERS, new ArrayList<>(layersList));

        fragment.setArguments(args);
        return fragment;
    }

    public GalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.galleryLayers = (ArrayList<LayerInfo>) savedInstanceState.getSerializable(ARG_LAYERS);
        } else {
            // Relies on newInstance: creating the fragment with the empty constructor alone leaves
            // no arguments.
            this.galleryLayers = (ArrayList<LayerInfo>) getArguments().getSerializable(ARG_LAYERS);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_LAYERS, galleryLayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.galerie_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // Uses the child fragment manager because the pages live inside this fragment.
        GalleryAdapter adapter = new GalleryAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);

        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        // Binds the indicator after the adapter is set, because the indicator reads its page count
        // from the pager's adapter.
        indicator.setViewPager(pager);
    }

    public class GalleryAdapter extends FragmentPagerAdapter {
        public GalleryAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A missing list gives zero pages instead of failing.
            return galleryLayers != null ? galleryLayers.size() : 0;
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter keeps pages it has already created, so this is called only for
            // a position with no existing fragment.
            return GalleryPageFragment.newInstance(galleryLayers.get(i));
        }
    }
}
