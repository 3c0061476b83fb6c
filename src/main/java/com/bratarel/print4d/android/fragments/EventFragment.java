/*
 * Shows one calendar event: its title, description, date, time and place labels, a static map
 * image, and buttons that open a registration link or add the event to the device calendar. The
 * event arrives through setData and is kept across recreation by saving it under "currentData" and
 * reading it back in onCreate and onActivityCreated. onCreateView inflates the layout and starts
 * the map download, so data must already be set by then. onActivityCreated then fills in the text
 * and wires the buttons. The map link and the static map both prefer coordinates, then a full
 * street address, then the free location string.
 */
package com.bratarel.print4d.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Callback;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.ViewUtil;
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.util.PicassoWrapper;
import com.bratarel.print4d.android.util.Print4DLayoutUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This is the fragment responsible for the calendar layer info view
 */
public class EventFragment extends Fragment {

    /**
     * The event being shown. It is null until setData runs or saved state is read back, and
     * onActivityCreated fills in nothing while it is null.
     */
    private CalendarLayerInfo data;
    private ImageView mapImage;


    
     

    
    /**
     * Reads back the event saved by onSaveInstanceState, because a recreated fragment has lost the
     * value given to setData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	if (savedInstanceState != null) {
    		this.data = (CalendarLayerInfo)savedInstanceState.getSerializable("currentData");
    	}
    	
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	if (savedInstanceState != null) {
    		this.data = (CalendarLayerInfo)savedInstanceState.getSerializable("currentData");
    	}
    	
    	// Every lookup below needs both the event and the inflated view. If either is missing, the
    	// widgets keep their layout defaults.
    	if (this.data!=null && getView()!=null) {
    		Button registerButton = (Button) getView().findViewById(R.id.registerButton);
    		registerButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				registerPressed();
    			}
    		});
    		registerButton.setText(this.getActivity().getResources().getString(R.string.calendar_button_register));
    		
    		// The register button shows only for a non-empty continue URL; registerPressed adds a
    		// scheme if the URL has none.
    		if (data.getContinueUrl()!=null && data.getContinueUrl().length()>0)
    			registerButton.setVisibility(View.VISIBLE);
    		else
    			registerButton.setVisibility(View.GONE);

    		ImageButton calendarButton = (ImageButton) getView().findViewById(R.id.calendarButton);
    		calendarButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				addEventToCal();
    			}
    		});
    		
    		// The leading digits of the OS version string are read, so "4.4" gives 4 and "15" gives
    		// 15. A non-digit first character gives 0, which hides the button. addEventToCal repeats
    		// this check.
    		int major = Integer.parseInt("0" + Print4DManager.getDeviceOs().replaceAll("\\D.*", ""));
    		if (major >=4)
    			calendarButton.setVisibility(View.VISIBLE);
    		else
    			calendarButton.setVisibility(View.GONE);
    		
    		TextView name = (TextView) getView().findViewById(R.id.eventName);
    		name.setText(data.getTitle());

    		TextView descText = (TextView) getView().findViewById(R.id.descText);
    		// A null description leaves the layout's default text in place; otherwise the HTML is
    		// rendered through ViewUtil.fromHtml.
    		if (data.getDescription()!=null) {
    			descText.setText(ViewUtil.fromHtml(data.getDescription()));
    		}

    		TextView dateText = (TextView) getView().findViewById(R.id.date);
    		TextView timeText = (TextView) getView().findViewById(R.id.time);
    		TextView placeText = (TextView) getView().findViewById(R.id.place);

    		ImageView clockIcon = (ImageView) getView().findViewById(R.id.clockIcon);
    		ImageView calIcon = (ImageView) getView().findViewById(R.id.calIcon);
    		ImageView placeIcon = (ImageView) getView().findViewById(R.id.placeIcon);
    		
    		
    		// A null label hides the icon and its text together, and the same rule applies to the
    		// clock label below.
    		String dateLabel = data.getCalLabelString(getActivity());
    		if (dateLabel != null) {
    			calIcon.setVisibility(View.VISIBLE);
    			dateText.setVisibility(View.VISIBLE);
    			dateText.setText(dateLabel);
    		} else {
    			calIcon.setVisibility(View.GONE);
    			dateText.setVisibility(View.GONE);
    		}

    		String clockLabel = data.getClockLabelString(getActivity());
    		if (clockLabel != null) {
    			clockIcon.setVisibility(View.VISIBLE);
    			timeText.setVisibility(View.VISIBLE);
    			timeText.setText(clockLabel);
    		} else {
    			clockIcon.setVisibility(View.GONE);
    			timeText.setVisibility(View.GONE);
    		}

    		// The street form needs all three parts. A non-empty location goes on its own line
    		// first, so "Town Hall", "Main St 1", "12345" and "Springfield" show as "Town
    		// Hall\nMain St 1, 12345 Springfield".
    		if (data.getStreet() != null && data.getPostCode() != null && data.getCity() != null) {
    			placeIcon.setVisibility(View.VISIBLE);
    			placeText.setVisibility(View.VISIBLE);
    			StringBuilder sb = new StringBuilder();
    			if (!TextUtils.isEmpty(data.getLocation())) {
    				sb.append(data.getLocation());
    				sb.append("\n");
    			}
    			sb.append(data.getStreet());
    			sb.append(", ");
    			sb.append(data.getPostCode());
    			sb.append(" ");
    			sb.append(data.getCity());
    			placeText.setText(sb.toString());
    		} else if (data.getLocation() != null) {
    			placeIcon.setVisibility(View.VISIBLE);
    			placeText.setVisibility(View.VISIBLE);
    			placeText.setText(data.getLocation());
    		} else {
    			placeIcon.setVisibility(View.GONE);
    			placeText.setVisibility(View.GONE);
    		}
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// CalendarLayerInfo is stored as a Serializable and cast back when onCreate and
    	// onActivityCreated read it.
    	outState.putSerializable("currentData", this.data);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.event_layout, container, false);

        final RelativeLayout mapLayout = (RelativeLayout) v.findViewById(R.id.mapLayout);

        this.mapImage = (ImageView) v.findViewById(R.id.mapimg);
        
        // A tap hands the link from getExternalMapsQuery to whichever app handles ACTION_VIEW for
        // it.
        this.mapImage.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View view) {
				String mapUri = getExternalMapsQuery();
				
				if (mapUri!=null) {
					Uri gmmIntentUri = Uri.parse(mapUri);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					getActivity().startActivity(mapIntent);
				}
			}
		});
        
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int screenX = displayMetrics.widthPixels;
        int screenY = displayMetrics.heightPixels;
        // map takes a third of the height left below the top bars
        screenY = (screenY-Print4DLayoutUtils.dpToPx(this.getActivity(), 46)-Print4DLayoutUtils.dpToPx(this.getActivity(), 50))/3;
        
        // Scales the size so the longer side relative to 640 becomes exactly 640 and the aspect
        // ratio is kept. For example, take a 1080x1920 screen where the two bars come to 288 px:
        // the height becomes (1920-288)/3 = 544. The scale is then min(0.593, 1.176) = 0.593,
        // which gives 640x322, and the int compound assignment truncates the result.
        double scale = Math.min(640/(double)screenX, 640/(double)screenY);
        screenX *= scale;
        screenY *= scale;

        // Reserves a bottom margin as tall as the expected image, so the space is held before the
        // image loads. onSuccess sets the margin back to 0.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) this.mapImage.getLayoutParams();
		llp.bottomMargin = screenY;
		
		this.mapImage.setLayoutParams(llp);
        
        String uri = getStaticMapUrl(screenX, screenY);

        // On success the map area is shown and the reserved margin is cleared. On error the whole
        // map layout is hidden.
        PicassoWrapper.with(this.getContext())
	        .load(uri)
	        .into(this.mapImage, new Callback() {
				
				@Override
				public void onSuccess() {
					mapLayout.setVisibility(View.VISIBLE);
					if (mapImage!=null) {
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mapImage.getLayoutParams();
						p.bottomMargin = 0;
						mapImage.setLayoutParams(p);
					}
				}
				
				@Override
				public void onError() {
					mapLayout.setVisibility(View.GONE);
				}
			});
        return v;
    }
    
    
    /**
     * Builds the maps link used when the map is tapped. Coordinates go in as "ll"; for example,
     * 48.2 and 16.37 give "?ll=48.2%2C16.37" because the comma is URL-encoded. A coordinate that
     * is exactly 0 falls through to the address and location forms, which go in as "q". Returns an
     * empty string when no branch applies or encoding fails.
     */
    private String getExternalMapsQuery() {
    	String ret = "";
    	
    	try {
			if (this.data.getLatitude()!=0 && this.data.getLongitude()!=0) {
				StringBuilder sb = new StringBuilder();
				
				sb.append(this.data.getLatitude());
				sb.append(",");
				sb.append(this.data.getLongitude());
				
				ret = "http://maps.google.com/?ll=" + URLEncoder.encode(sb.toString(), "utf-8");
				
			} else if (this.data.getStreet()!=null && this.data.getPostCode()!=null && this.data.getCity()!=null) {
				StringBuilder sb = new StringBuilder();
				sb.append(this.data.getStreet());
				sb.append(", ");
				sb.append(this.data.getPostCode());
				sb.append(", ");
				sb.append(this.data.getCity());
				
				if (this.data.getCountry()!=null)
					sb.append(", " + this.data.getCountry());
				
				ret = "http://maps.google.com/?q=" + URLEncoder.encode(sb.toString(), "utf-8");
			} else if (this.data.getLocation()!=null) {
				StringBuilder sb = new StringBuilder();
				sb.append(URLEncoder.encode(this.data.getLocation(), "utf-8"));
				ret = "http://maps.google.com/?q=" + sb.toString();
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so encoding cannot fail with
			// this exception.
			Log.e(getClass().toString(), e.getMessage());
		}
    	return ret;
    }
    
    /**
     * Builds the request for an x-by-y static map image at zoom 16 with a red marker labelled S on
     * addr, where "%7C" is the encoded '|' separator. Coordinates and a free location set both the
     * center and the marker, while a street address sets only the marker. For example, 640 and 322
     * give "&size=640x322". Returns null when there is no place data or encoding fails.
     */
    private String getStaticMapUrl(int x, int y) {

        StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/staticmap?center=");
        
        String addr = null;
        if (this.data.getLatitude()!=0 && this.data.getLongitude()!=0) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.data.getLatitude());
			sb.append(",");
			sb.append(this.data.getLongitude());
			addr = sb.toString();
			url.append(addr);
		}else if (this.data.getStreet()!=null && this.data.getPostCode()!=null && this.data.getCity()!=null) {
			// the address only goes into the marker, the map centers on it
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(this.data.getStreet());
				sb.append(", ");
				sb.append(this.data.getPostCode());
				sb.append(", ");
				sb.append(this.data.getCity());

				if (this.data.getCountry()!=null)
					sb.append(", " + this.data.getCountry());
				
				addr = URLEncoder.encode(sb.toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(getClass().getName(), e.getMessage());
				return null;
			}
        } else if (this.data.getLocation()!=null){
        	try {
				addr = URLEncoder.encode(this.data.getLocation(), "utf-8");
				url.append(addr);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage());
				return null;
			}
        } else {
        	return null;
        }

        //zoom
        url.append("&zoom=" + "16");

        //size
        url.append("&size=");
        url.append(x);
        url.append("x");
        url.append(y);

        // maptype
        url.append("&maptype=roadmap");

        //marker
        if (addr!=null) {

            url.append("&markers=color:red%7Clabel:S%7C");
            url.append(addr);
        }
        url.append("&sensor=false");

        return url.toString();

    }
    
    /**
     * Must be called before the view is created, because onCreateView builds the map URL from this
     * value without a null check.
     */
    public void setData(CalendarLayerInfo data) {
    	this.data = data;
    }
    
    private void registerPressed() {
        try {
            String continueUrl = this.data.getContinueUrl();
            if (continueUrl != null) {
                if (!continueUrl.startsWith("http"))
                    continueUrl = "http://" + continueUrl;

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(continueUrl)));
            }

        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
        }
    }
    
    /**
     * Asks a calendar app to insert the event. It stops with a message on OS versions below 4. It
     * stops silently when there is no event or the start timestamp is 0.
     */
    private void addEventToCal() {
    	int major = Integer.parseInt("0" + Print4DManager.getDeviceOs().replaceAll("\\D.*", ""));
    	
    	if (major < 4) {
    		Toast.makeText(getActivity(), getResources().getString(R.string.calendar_button_min_android), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (this.data == null)
    		return;

        if (this.data.getStartTimestamp() == 0)
            return;

        // Timestamps are passed unchanged as the begin and end extras, which the calendar contract
        // reads as milliseconds since the epoch. A missing end (0) makes a zero-length event at
        // the start time.
        long startTimestamp = this.data.getStartTimestamp();
        long endTime = this.data.getEndTimestamp();

        if (endTime == 0)
            endTime = startTimestamp;

        String title = this.data.getTitle() != null ? this.data.getTitle() : "Event";

        String description = "";

        // The description is converted from HTML to plain text for the calendar. Only the free
        // location string is passed, not the street address.
        if (this.data.getDescription() != null)
            description = ViewUtil.fromHtml(this.data.getDescription()).toString();

        String location = "";

        if (this.data.getLocation() != null) {
            location = this.data.getLocation();
        }


        // The event is not all-day, and it is marked busy and private. The user confirms or edits
        // it in the calendar app.
        startActivity(new Intent(Intent.ACTION_INSERT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimestamp)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                .putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE));
    }
}
