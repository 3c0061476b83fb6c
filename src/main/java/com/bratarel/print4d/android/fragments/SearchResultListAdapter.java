/*
 * Binds each PublishedAssetData to a search-result row showing its title, capped at two lines, and
 * a preview image loaded by Picasso with the launcher icon as placeholder. Rows are recycled, with
 * a ViewHolder kept in each row's tag holding its two views.
 */
package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.PublishedAssetData;

import java.util.List;

public class SearchResultListAdapter extends ArrayAdapter<PublishedAssetData> {
    private Activity activity;

    public static class ViewHolder {
        private TextView title;
        private ImageView previewImgView;
    }

    public SearchResultListAdapter(Activity a, int textViewResourceId, List<PublishedAssetData> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Only a fresh row is inflated and looked up; a recycled row reuses the holder in its tag,
        // so findViewById runs once per row view.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.search_result_list_row, parent, false);
            holder = new ViewHolder();
            holder.previewImgView = (ImageView) view.findViewById(R.id.previewImg);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.title.setMaxLines(2);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final PublishedAssetData asset = getItem(position);
        // A null item skips binding, so the row keeps what it last showed.
        if (asset != null) {
            holder.title.setText(asset.getAssetTitle());
            Picasso.with(getContext()).load(asset.getPreviewUrl()).placeholder(R.mipmap.ic_launcher).into(holder.previewImgView);

        }
        return view;
    }
}
