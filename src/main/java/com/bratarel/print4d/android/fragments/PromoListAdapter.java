/*
 * Binds promo-list rows for app, promotion and offer layers. getView inflates a new row or reuses
 * a recycled one through a ViewHolder kept in the view's tag. It then sets the title, an end-date
 * or redeemed line for promotions and offers, and a preview image loaded with Picasso. The hosting
 * activity supplies the layout inflater.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.AppLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.data.OfferLayerInfo;
import com.bratarel.print4d.android.data.PromotionLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;

import java.util.Date;
import java.util.List;

/**
 * Adapter for the promo list.
 */

public class PromoListAdapter extends ArrayAdapter<LayerInfo> {
    /**
     * Activity passed to the constructor; getView uses it to obtain the layout inflater service.
     */
    private Activity activity;

    /**
     * Caches a row's child views so recycled rows skip findViewById lookups.
     */
    public static class ViewHolder {
        private ImageView previewImgView;
        private ImageView calIcon;
        private TextView title;
        private TextView subTitle;
    }

    public PromoListAdapter(Activity context, int textViewResourceId, List<LayerInfo> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.promo_list_row, parent, false);

            holder = new ViewHolder();
            holder.previewImgView = (ImageView) convertView.findViewById(R.id.previewImg);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setMaxLines(1);
            holder.calIcon = (ImageView) convertView.findViewById(R.id.calIcon);
            holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);

            convertView.setTag(holder);
        } else {
            // Reused row: the holder stored in its tag at inflation time is read back.
            holder = (ViewHolder) convertView.getTag();
        }

        LayerInfo layerInfo = getItem(position);
        if (layerInfo != null) {

            // Rows are recycled, so the calendar icon and subtitle are reset to hidden on every
            // bind and shown only when an end time applies; otherwise a reused row would keep
            // another entry's date line.
            holder.calIcon.setVisibility(View.GONE);
            holder.subTitle.setVisibility(View.GONE);

            // Layers of any other type keep this empty title.
            String titleText = "";

            if (layerInfo instanceof AppLayerInfo) {
                titleText = layerInfo.getTitle();
            } else if (layerInfo instanceof PromotionLayerInfo) {
                titleText = layerInfo.getTitle();

                PromotionLayerInfo promo = (PromotionLayerInfo) layerInfo;
                long endTime = promo.getEndTimestamp();
                // An end timestamp of 0 means no date line; any other value is read by Date as
                // milliseconds since the epoch.
                if (endTime != 0) {
                    holder.calIcon.setVisibility(View.VISIBLE);
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String sub = "";
                    // Unredeemed promotions show the localized "running until" text, " - ", then
                    // the date as abbreviated weekday, day.month and two-digit year. Redeemed ones
                    // show only the redeemed text.
                    if (!promo.redeemed()) {
                        sub = getContext().getResources().getString(R.string.promotion_running_until) + " - ";
                        sub += DateFormat.format("E, dd.MM.yy", new Date(endTime));
                        // Opaque ARGB colour for running entries; redeemed entries use 0xFFCC0000
                        // instead.
                        holder.subTitle.setTextColor(0xFF006E2E);
                    } else {
                        sub = getContext().getResources().getString(R.string.promotion_already_redeemed);
                        holder.subTitle.setTextColor(0xFFCC0000);
                    }

                    holder.subTitle.setText(sub);
                }
            } else if (layerInfo instanceof OfferLayerInfo) {
                titleText = layerInfo.getTitle();

                // Offers have no redeemed state, so any non-zero end time uses the running-until
                // line and colour.
                long endTime = ((OfferLayerInfo) layerInfo).getEndTimestamp();
                if (endTime != 0) {
                    holder.calIcon.setVisibility(View.VISIBLE);
                    holder.subTitle.setVisibility(View.VISIBLE);
                    String sub = getContext().getResources().getString(R.string.promotion_running_until) + " - ";
                    sub += DateFormat.format("E, dd.MM.yy", new Date(endTime));
                    holder.subTitle.setTextColor(0xFF006E2E);

                    holder.subTitle.setText(sub);
                }
            }

            holder.title.setText(titleText);

            String previewUrl = layerInfo.getPreviewUrl();
            // With no preview URL, promotions fall back to the teaser URL and offers to the image
            // URL, while app layers keep null.
            if (previewUrl == null && layerInfo instanceof PromotionLayerInfo) {
                previewUrl = ((PromotionLayerInfo) layerInfo).getTeaserUrl();
            } else if (previewUrl == null && layerInfo instanceof OfferLayerInfo) {
                previewUrl = ((OfferLayerInfo) layerInfo).getImageUrl();
            }

            // The launcher icon is shown as a placeholder while the image loads or when no URL is
            // available.
            PicassoWrapper.with(getContext())
                    .load(previewUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.previewImgView);
        }
        return convertView;
    }
}
