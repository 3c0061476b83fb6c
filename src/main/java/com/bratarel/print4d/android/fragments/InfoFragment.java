/*
 * Shows an info layer as a scrolling page with a headline, an HTML description and a banner image.
 * onCreate reads the layer from saved state, or from the arguments on first creation.
 * onViewCreated hides the scroll view and fills each part that has data. The scroll view is
 * revealed only through loadingDone, once the banner request finishes or is skipped.
 */
package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.ViewUtil;
import com.bratarel.print4d.android.data.InfoLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;
import com.bratarel.print4d.android.util.ResizableImageView;

/**
 * A simple {@link Fragment} subclass showing an info layer.
 * Use the {@link InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment {

    public static final String TAG = InfoFragment.class.getSimpleName();

    /**
     * Prefixing with TAG keeps the key apart from other classes' argument keys.
     */
    private static final String ARG_LAYER_INFO = TAG + ".ARG_LAYER_INFO";

    private ScrollView contentScroll;

    private InfoLayerInfo layerInfo;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance(InfoLayerInfo data) {
        InfoFragment fragment = new InfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LAYER_INFO, data);
        fragment.setArguments(args);
        return fragment;
    }

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the arguments bundle stands in for saved state, so one getSerializable
        // call covers both cases; both bundles use the same key.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        layerInfo = (InfoLayerInfo) savedInstanceState.getSerializable(ARG_LAYER_INFO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key onCreate reads, so a recreated fragment restores the layer from
        // saved state.
        outState.putSerializable(ARG_LAYER_INFO, layerInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.info_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentScroll = (ScrollView) view.findViewById(R.id.contentScroll);
        // Kept hidden until loadingDone, so the page does not appear half-filled while the banner
        // loads.
        contentScroll.setVisibility(View.GONE);

        TextView desc = (TextView) view.findViewById(R.id.description);
        if (layerInfo != null && layerInfo.getDescription() != null) {
            // The description is passed through ViewUtil.fromHtml before it is set on the view.
            desc.setText(ViewUtil.fromHtml(layerInfo.getDescription()));
        } else {
            desc.setVisibility(View.GONE);
        }

        // Declared final because the Picasso error callback below hides it.
        final TextView headline = (TextView) view.findViewById(R.id.headline);
        if (layerInfo != null && layerInfo.getTitle() != null) {
            headline.setText(layerInfo.getTitle());
        } else {
            headline.setVisibility(View.GONE);
        }

        final ResizableImageView banner = (ResizableImageView) view.findViewById(R.id.banner);
        if (layerInfo != null && layerInfo.getBannerUrl() != null) {
            PicassoWrapper.with(getContext()).load(layerInfo.getBannerUrl()).into(banner, new Callback() {
                @Override
                public void onSuccess() {
                    loadingDone();
                }

                @Override
                public void onError() {
                    // A failed banner also hides the headline, so the headline is shown only next
                    // to a loaded banner.
                    banner.setVisibility(View.GONE);
                    headline.setVisibility(View.GONE);
                    loadingDone();
                }
            });
        } else {
            // With no banner URL the headline is hidden too, and loadingDone runs at once instead
            // of from a callback.
            banner.setVisibility(View.GONE);
            headline.setVisibility(View.GONE);
            loadingDone();
        }
    }

    private void loadingDone() {
        // fullScroll(FOCUS_UP) returns false when it does not handle the move; smoothScrollTo(0,
        // 0) is then tried so the page still starts at the top.
        if (!contentScroll.fullScroll(ScrollView.FOCUS_UP)) {
            contentScroll.smoothScrollTo(0,0);
        }
        contentScroll.setVisibility(View.VISIBLE);
    }
}
