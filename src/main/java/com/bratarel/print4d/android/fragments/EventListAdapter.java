/*
 * Fills list rows with calendar events using the view-holder pattern. The first bind of a row
 * inflates event_list_row and caches its child views in the row's tag, so a reused row skips the
 * lookups. Each bind sets the title, shows the date, time and place with their icons or hides them
 * when absent, and loads a preview image with a placeholder.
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

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;

import java.util.List;

public class EventListAdapter extends ArrayAdapter<CalendarLayerInfo> {

	/**
	 * The hosting activity, used to get the layout inflater and to format the date and time
	 * labels.
	 */
	private Activity activity;
	

	/**
	 * Holds one row's child views so they are looked up once per inflated row.
	 */
	public static class ViewHolder {
		private TextView title;
		private TextView date;
		private TextView time;
		private TextView place;
		private ImageView clockIcon;
		private ImageView calIcon;
		private ImageView placeIcon;
		private ImageView previewImageView;
	}
	/**
	 * The resource id goes to ArrayAdapter, but getView below inflates its own row layout and
	 * ignores it.
	 */
	public EventListAdapter(Activity a, int textViewResourceId, List<CalendarLayerInfo> entries) {
		super(a, textViewResourceId, entries);
		this.activity = a;
		
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ViewHolder holder;
		// A null convertView means no recycled row is available. A non-null one already carries
		// its holder in the tag.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.event_list_row, parent, false);
			
			holder = new ViewHolder();
			
			holder.title = (TextView) v.findViewById(R.id.title);
            holder.title.setMaxLines(1);
            

            holder.date = (TextView) v.findViewById(R.id.date);
            
            holder.time = (TextView) v.findViewById(R.id.time);
            
            holder.place = (TextView) v.findViewById(R.id.place);
            
            holder.clockIcon = (ImageView) v.findViewById(R.id.clockIcon);
            
            holder.calIcon = (ImageView) v.findViewById(R.id.calIcon);
            
            holder.placeIcon = (ImageView) v.findViewById(R.id.placeIcon);
            holder.previewImageView = (ImageView) v.findViewById(R.id.previewImg);
           
            v.setTag(holder);
			
		} else {
			holder = (ViewHolder) v.getTag();
		}
		

		CalendarLayerInfo data = getItem(position);
		
		if (data != null) {
			holder.title.setText(data.getTitle());
			
			String date = data.getCalLabelString(activity);
			if (date != null) {
				holder.calIcon.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				holder.date.setText(date);
			} else {
				holder.calIcon.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
			}
			
			String time = data.getClockLabelString(activity);
			if (time != null) {
				holder.clockIcon.setVisibility(View.VISIBLE);
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(time);
			} else {
				holder.clockIcon.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
			}
			
			// Unlike the detail screen, the location is not prepended to the street form here.
			if (data.getStreet() != null && data.getPostCode()!=null && data.getCity()!=null) {
				holder.placeIcon.setVisibility(View.VISIBLE);
				holder.place.setVisibility(View.VISIBLE);
				holder.place.setText(data.getStreet() + ", " + data.getPostCode() + " " + data.getCity());
			} else if (data.getLocation() !=null) {
				holder.placeIcon.setVisibility(View.VISIBLE);
				holder.place.setVisibility(View.VISIBLE);
				holder.place.setText(data.getLocation());
			} else {

				holder.placeIcon.setVisibility(View.GONE);
				holder.place.setVisibility(View.GONE);
			}

			// A load is issued on every bind, so a recycled row's image view is switched to this
			// item's preview, with the placeholder shown until the preview loads.
			PicassoWrapper.with(this.getContext())
					.load(data.getPreviewUrl())
					.placeholder(R.drawable.test_event_logo)
					.into(holder.previewImageView);
		}
		return v;
	}
}
