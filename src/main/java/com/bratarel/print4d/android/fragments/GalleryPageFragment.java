/*
 * Shows one gallery layer as a page. After inflation, onViewCreated fills the title and
 * description and prepares a web view. It then branches on the layer type: a zoomable image, a
 * video or YouTube thumbnail with a tap-to-play handler, or a website link that opens inside the
 * page. A loading screen covers the content until loadImage's Picasso callback, or the website
 * branch, calls loadingDone. The layer comes from newInstance as a serialized argument and is read
 * back in onCreate, and every render step reads it.
 */
package com.bratarel.print4d.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeIntents;
import com.squareup.picasso.Callback;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.VideoPlayer;
import com.bratarel.print4d.android.activity.YoutubeActivity;
import com.bratarel.print4d.android.customviews.LoadingScreenView;
import com.bratarel.print4d.android.customviews.scalableimage.ImageViewTouch;
import com.bratarel.print4d.android.customviews.scalableimage.ImageViewTouchBase;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.YoutubeLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;
import com.bratarel.print4d.android.util.Print4DConstants;

public class GalleryPageFragment extends Fragment {

    public static final String TAG = GalleryPageFragment.class.getSimpleName();

    /**
     * Prefixing the key with TAG keeps it apart from argument keys used by other classes.
     */
    private static final String ARG_LAYER_INFO = TAG + ".ARG_LAYER_INFO";

    /**
     * Layer being shown, read from the arguments in onCreate; the YouTube branch casts it to
     * YoutubeLayerInfo to get the video id.
     */
    private LayerInfo data;

    /**
     * Content panel: loadingDone reveals it, and it is hidden again when a website opens in
     * contentWebView.
     */
    private RelativeLayout content;

    private LoadingScreenView loadingScreenView;

    private ImageViewTouch preview;

    private ImageView playVideoButton;

    private WebView contentWebView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param data the LayerInfo data.
     * @return A new instance of fragment GalleryPageFragment.
     */
    public static GalleryPageFragment newInstance(LayerInfo data) {
        // With a null layer no arguments are set, so onCreate leaves data null.
        GalleryPageFragment fragment = new GalleryPageFragment();
        if (data != null) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_LAYER_INFO, data);

            fragment.setArguments(args);
        }

        return fragment;
    }

    public GalleryPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The framework keeps fragment arguments across recreation, so the layer needs no
            // separate saved-state handling here.
            data = (LayerInfo) getArguments().getSerializable(ARG_LAYER_INFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_gallery_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        content = (RelativeLayout) view.findViewById(R.id.content);

        loadingScreenView = (LoadingScreenView) view.findViewById(R.id.lsv_gallery);

        preview = (ImageViewTouch) view.findViewById(R.id.imagePreview);

        setupTitle(view);
        setupDescription(view);

        playVideoButton = (ImageView) view.findViewById(R.id.playVideoButton);

        // Configured before the type switch because the website branch's touch handler loads pages
        // into this web view.
        setupContentWebView(view);

        // Only the four types below render anything. For an image the preview URL is preferred,
        // and the full URL is used only when the preview URL is null.
        int type = data.getLayerType();
        switch (type) {
            case Print4DConstants.LAYER_TYPE_IMAGE:
                preview.setScaleEnabled(true);
                loadImage(data.getPreviewUrl() != null ? data.getPreviewUrl() : data.getUrl());
                break;
            case Print4DConstants.LAYER_TYPE_VIDEO:
                renderVideoType();
                break;
            case Print4DConstants.LAYER_TYPE_WEBSITE:
                renderWebSiteType(view);
                break;
            case Print4DConstants.LAYER_TYPE_YOUTUBE:
                renderYouTubeType();
                break;
        }
    }

    private void renderYouTubeType() {
        // Pinch zoom is off so single taps reach the listener that starts playback, and the play
        // button overlay marks the thumbnail as playable.
        preview.setScaleEnabled(false);
        playVideoButton.setVisibility(View.VISIBLE);

        preview.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                // get youtube video id
                String id = ((YoutubeLayerInfo) data).getYoutubeId();
                // The stored id may carry a leading slash, which is stripped for the player, so
                // "/abc" becomes "abc".
                if (id.startsWith("/")) {
                    id = id.substring(1);
                }

                // The in-app player is used only when the id is non-empty and the device can
                // resolve YouTube's play-video intent; otherwise the embed page goes to whatever
                // app handles ACTION_VIEW.
                if (id.length() > 0 && YouTubeIntents.canResolvePlayVideoIntent(getActivity())) {
                    YoutubeActivity.startInstance(getContext(), id);
                } else {
                    String url = "http://www.youtube.com/embed/" + ((YoutubeLayerInfo) data).getYoutubeId();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getActivity().startActivity(intent);
                }
            }
        });

        String id = ((YoutubeLayerInfo) data).getYoutubeId();
        // Adding a missing slash lets the id follow "vi" directly: id "abc" gives the thumbnail
        // path "vi/abc/0.jpg", and "/abc" gives the same path.
        if (!id.startsWith("/")) {
            id = "/" + id;
        }
        String url = "http://img.youtube.com/vi" + id + "/0.jpg";

        loadImage(url);
    }

    private void renderWebSiteType(View view) {
        // The website type shows no image, so the preview is removed and loadingDone is called
        // directly rather than from a Picasso callback.
        preview.setVisibility(View.GONE);

        RelativeLayout webUrlLayout = (RelativeLayout) view.findViewById(R.id.webUrlLayout);
        webUrlLayout.setVisibility(View.VISIBLE);

        webUrlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, including ACTION_DOWN. The view needs that
                // to receive the later ACTION_UP that opens the page.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String url = data.getUrl().startsWith("http") ? data.getUrl() : "http://" + data.getUrl();

                    // Hiding the content panel leaves the web view as the page's visible content.
                    content.setVisibility(View.GONE);
                    contentWebView.setVisibility(View.VISIBLE);

                    contentWebView.loadUrl(url);
                }
                return true;
            }
        });

        TextView text = (TextView) view.findViewById(R.id.webUrlPage);
        text.setText(data.getUrl());
        loadingDone();
    }

    private void renderVideoType() {
        // Same tap-to-play setup as the YouTube type, with zoom disabled so single taps are
        // delivered.
        preview.setScaleEnabled(false);
        playVideoButton.setVisibility(View.VISIBLE);

        preview.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                String url = data.getUrl().startsWith("http") ? data.getUrl() : "http://" + data.getUrl();
                Intent i = new Intent(getActivity(), VideoPlayer.class);
                i.putExtra("path", url);
                // Started through the activity's startActivityForResult, so the result goes to the
                // host activity under DisplayActivity.SHOW_STREAMING_VIDEO and not to this
                // fragment. The video URL travels in the "path" extra.
                getActivity().startActivityForResult(i, DisplayActivity.SHOW_STREAMING_VIDEO);
            }
        });

        // Videos load only the preview URL as their thumbnail, with no fallback to the video URL.
        loadImage(data.getPreviewUrl());
    }

    private void setupContentWebView(View view) {
        contentWebView = (WebView) view.findViewById(R.id.contentWebView);
        // Built-in pinch zoom stays active while its on-screen zoom buttons are hidden.
        contentWebView.getSettings().setBuiltInZoomControls(true);
        contentWebView.getSettings().setDisplayZoomControls(false);

        //Other Settings;
        contentWebView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport combined with overview mode loads pages zoomed out to fit the screen
        // width.
        contentWebView.getSettings().setUseWideViewPort(true);

        contentWebView.getSettings().setSupportZoom(true);
        // Input typed into web forms is not stored by the web view.
        contentWebView.getSettings().setSaveFormData(false);
        contentWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        contentWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void setupDescription(View view) {
        LinearLayout descriptionLayout = (LinearLayout) view.findViewById(R.id.descriptionLayout);
        TextView descriptionText = (TextView) view.findViewById(R.id.descriptionText);

        // TextUtils.isEmpty treats null and "" alike, so either one hides the whole description
        // block.
        if (TextUtils.isEmpty(data.getDescription())) {
            descriptionLayout.setVisibility(View.GONE);
        } else {
            descriptionLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(data.getDescription());
        }
    }

    private void setupTitle(View view) {
        TextView title = (TextView) view.findViewById(R.id.title);
        // Same rule as the description: a null or empty title hides the title view.
        if (TextUtils.isEmpty(data.getTitle())) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(data.getTitle());
            title.setVisibility(View.VISIBLE);
        }
    }

    private void loadingDone() {
        // Hides the loading screen and reveals the content. It is called after both Picasso
        // outcomes and from the website branch, so content appears even when an image fails.
        if (loadingScreenView != null && content != null) {
            loadingScreenView.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    private void loadImage(String url) {
        PicassoWrapper.with(getContext())
                .load(url)
                .into(preview, new Callback() {
                    @Override
                    public void onSuccess() {
                        // FIT_TO_SCREEN is set only once a bitmap is present, scaling it to the
                        // view's bounds.
                        preview.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                        loadingDone();
                    }

                    @Override
                    public void onError() {
                        // On failure the content is still revealed, leaving the preview without an
                        // image.
                        loadingDone();
                    }
                });
    }
}
