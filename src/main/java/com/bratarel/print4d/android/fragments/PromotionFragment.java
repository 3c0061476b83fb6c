/*
 * Shows one promotion's title, HTML description and teaser banner, and keeps a subtitle and redeem
 * button in step with the promotion's redeem state. The promotion is supplied through setPromoData
 * before the view is built, or restored from saved state. statusChecker starts an
 * UpdateSubtitleTask and reposts itself every INTERVAL ms. Each task reads the cached layer state
 * off the main thread, or deletes it once the end time has passed, and then updateSubtitle sets
 * text, color and button and cancels the next post unless a redeem countdown is running. Polling
 * restarts in onCreateView, onResume and after a redeem, and stops in onPause and onDestroyView.
 */
package com.bratarel.print4d.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.ViewUtil;
import com.bratarel.print4d.android.data.CachedLayerState;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;
import com.bratarel.print4d.android.util.ResizableImageView;

import java.util.Date;

public class PromotionFragment extends Fragment{

    /**
     * Read by the view setup, every UpdateSubtitleTask, updateSubtitle and redeemAccepted; saved
     * under "promodata" and read back in onCreateView.
     */
    private PromotionLayerInfo promoData;
    private TextView subtitle;
    private Button redeemButton;
    private Handler handler;
    private ScrollView contentScroll;

    /**
     * Polling period in milliseconds, so the countdown ticks once per second.
     */
    private static final int INTERVAL = 1000;

    public PromotionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("promodata", promoData);
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending poll and drops the view references, so a task that finishes later
        // finds them null and updateSubtitle does nothing.
        handler.removeCallbacks(statusChecker);
        subtitle = null;
        redeemButton = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new Handler per view, created on the main thread, so posted runnables run there.
        handler = new Handler();
        if (savedInstanceState != null) {
            promoData = (PromotionLayerInfo) savedInstanceState.getSerializable("promodata");
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.promotion_detail_layout, container, false);

        contentScroll = (ScrollView) view.findViewById(R.id.contentScroll);
        // Kept hidden until loadingDone, which the banner callbacks or the no-banner path call.
        contentScroll.setVisibility(View.GONE);
        TextView html = (TextView) view.findViewById(R.id.description);
        html.setBackgroundColor(Color.TRANSPARENT);
        if(promoData != null && promoData.getDescription() != null) {
            html.setText(ViewUtil.fromHtml(promoData.getDescription()));

        } else {
            html.setVisibility(View.GONE);
        }

        TextView headline = (TextView) view.findViewById(R.id.headline);
        if(promoData != null && promoData.getTitle() != null) {
            headline.setText(promoData.getTitle());
        }else{
            headline.setVisibility(View.GONE);
        }
        redeemButton = (Button) view.findViewById(R.id.redeemButton);
        // Starts hidden; updateSubtitle shows it once a poll finds the promotion neither expired
        // nor redeemed.
        redeemButton.setVisibility(View.GONE);
        redeemButton.setText(getActivity().getResources().getString(R.string.promotion_redeem_button));
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemPressed();
            }
        });

        subtitle = (TextView) view.findViewById(R.id.subtitle);
        final ResizableImageView banner = (ResizableImageView) view.findViewById(R.id.banner);
        if(promoData != null && promoData.getTeaserUrl() != null) {
            // Content is revealed whether the image loads or fails, so a broken teaser never
            // leaves the scroll view hidden.
            PicassoWrapper.with(getContext()).load(promoData.getTeaserUrl()).into(banner, new Callback() {
                @Override
                public void onSuccess() {
                    loadingDone();
                }

                @Override
                public void onError() {
                    loadingDone();
                }
            });
        }else{
            // Without a teaser the headline is hidden as well, and content is revealed at once
            // because no image load will call loadingDone.
            banner.setVisibility(View.GONE);
            headline.setVisibility(View.GONE);
            loadingDone();
        }

        // Removing first keeps a single chain of posts, since run() both polls and schedules the
        // next poll.
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
        return view;
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(statusChecker);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
    }

    private Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            // A fresh task per tick, since an AsyncTask instance can execute only once.
            new UpdateSubtitleTask(promoData).execute();
            // Posted before the task completes; updateSubtitle removes this post when no countdown
            // is needed.
            handler.postDelayed(statusChecker, INTERVAL);
        }
    };

    private class UpdateSubtitleTask extends AsyncTask<Void, Void, CachedLayerState>{

        private PromotionLayerInfo promo;

        public UpdateSubtitleTask(PromotionLayerInfo promo) {
            this.promo = promo;
        }

        @Override
        protected CachedLayerState doInBackground(Void... params) {
            // Past the end time the stored state is deleted and null returned, so the UI shows the
            // expired text with no countdown.
            if(promo.getEndTimestamp() != 0 && promo.getEndTimestamp() < new Date().getTime()){
                promo.deleteCachedLayerState();
                return null;
            }else{
                return promo.getCachedLayerState();
            }
        }

        @Override
        protected void onPostExecute(CachedLayerState cachedLayerState) {
            super.onPostExecute(cachedLayerState);
            // Results arriving after the fragment is detached are dropped, since getString needs
            // an attached context.
            if(!isAdded()){
                return;
            }
            boolean hide = false;
            boolean expired = false;
            String text = null;
            long secondsLeft = 0;
            // A nonzero state timestamp means a redeem happened; hide removes the button and
            // switches to countdown or redeemed text.
            if(cachedLayerState != null && cachedLayerState.getStateSet() != 0){
                hide = true;
            }
            // An end timestamp of 0 means no end date: never expired, and no date shown.
            if(promo.getEndTimestamp() != 0 && promo.getEndTimestamp() < new Date().getTime()){
                expired = true;
                String due = getString(R.string.promotion_expired);
                // The localized expired label followed by the end date as abbreviated weekday and
                // day.month.two-digit year.
                text = due + " - " + DateFormat.format("E, dd.MM.yy", new Date(promo.getEndTimestamp()));
            }else {
                if (!hide) {
                    String running = getString(R.string.promotion_running_until);
                    text = promo.getEndTimestamp() == 0 ? null : running + " - " + DateFormat.format("E, dd.MM.yy", new Date(promo.getEndTimestamp()));
                } else {
                    // seconds left of the 60 second redeem window
                    secondsLeft = 60L - ((new Date().getTime() - cachedLayerState.getStateSet()) / 1000);
                    // Worked: a stateSet 15,000 ms ago gives 60 - 15 = 45, shown as "0:45"; 5 left
                    // shows "0:05" through the padding zero. A stateSet ahead of the clock gives
                    // more than 60 and, like a negative result, is clamped to 0, which shows the
                    // already-redeemed text.
                    if(secondsLeft < 0) secondsLeft = 0;
                    if(secondsLeft > 60L) secondsLeft = 0;
                    if(secondsLeft > 0) {
                        text = String.format(getString(R.string.promotion_valid_for_minutes), "0:" + (secondsLeft < 10 ? "0" : "") + secondsLeft);
                    }else{
                        text = getString(R.string.promotion_already_redeemed);
                    }
                }
            }
            updateSubtitle(hide, expired, secondsLeft, text);
        }
    }

    private void updateSubtitle(boolean hide, boolean expired, long secondsLeft, String text){
        // Bail out once onDestroyView has cleared the views.
        if(subtitle == null || redeemButton == null){
            return;
        }
        if(hide || expired){
            // Opaque red for redeemed or expired, opaque dark green for a redeemable promotion;
            // the button's visibility is changed only when it differs.
            subtitle.setTextColor(0xffcc0000);
            if(redeemButton.getVisibility() == View.VISIBLE) {
                redeemButton.setVisibility(View.GONE);
            }
        }else{
            subtitle.setTextColor(0xff006e2e);
            if(redeemButton.getVisibility() == View.GONE) {
                redeemButton.setVisibility(View.VISIBLE);
            }
        }

        if(subtitle != null) {
            subtitle.setText(text);
        }

        // Polling continues only during a live countdown (redeemed, not expired, secondsLeft above
        // 0, promotion set); otherwise the post queued by statusChecker is cancelled.
        if(secondsLeft <= 0 || subtitle == null || promoData == null || expired || !hide){
            handler.removeCallbacks(statusChecker);
        }
    }

    private void redeemPressed() {
        // Confirmation dialog; only the positive button redeems, and cancel just closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getActivity().getString(R.string.promotion_redeem_accept));
        alert.setPositiveButton(getActivity().getResources().getString(R.string.promotion_redeem_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                redeemAccepted();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog d = alert.show();
        // The message view is looked up after show(), once the dialog has built its content.
        TextView messageText = (TextView)d.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        d.show();
    }

    private void redeemAccepted(){
        promoData.redeem();
        // An immediate poll refreshes the subtitle and button without waiting for the next tick.
        handler.removeCallbacks(statusChecker);
        statusChecker.run();
    }

    private void loadingDone(){
        // Scrolls to the top before showing; if fullScroll returns false, smoothScrollTo(0, 0) is
        // used instead.
        if(!contentScroll.fullScroll(ScrollView.FOCUS_UP)) {
            contentScroll.smoothScrollTo(0, 0);
        }
        contentScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before the view is created, since onCreateView reads promoData to fill the
     * views.
     */
    public void setPromoData(PromotionLayerInfo promoData) {
        this.promoData = promoData;
    }
}
