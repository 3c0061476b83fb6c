/*
 * Lists calendar layers as events and reports the tapped event to the host activity. newInstance
 * keeps only the CalendarLayerInfo entries of the given layers, logs the others, and stores the
 * kept list as a serializable argument. onCreate reads the list back from saved state when there
 * is any, and from the arguments otherwise; onSaveInstanceState writes it again under the same
 * key. The list view is filled in onActivityCreated, after the view exists. Clicks go to the
 * listener that onAttach takes from the activity.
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
import com.bratarel.print4d.android.data.CalendarLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;

import java.util.ArrayList;
import java.util.List;

public class CalendarFragment extends Fragment {

    public static final  String TAG       = CalendarFragment.class.getSimpleName();
    /**
     * One key serves both the fragment arguments and the saved instance state.
     */
    private static final String ARG_LAYERS = TAG + ".ARG_LAYERS";
    private OnEventSelectedListener eventSelectedListener;

    private ArrayList<CalendarLayerInfo> calendarLayers;

    public interface OnEventSelectedListener {
        void onEventSelected( CalendarLayerInfo selectedEvent );
    }

    public static CalendarFragment newInstance( List<LayerInfo> layers ) {
        ArrayList<CalendarLayerInfo> calendarLayers = new ArrayList<>();
        for( LayerInfo layerInfo : layers ) {
            if( layerInfo instanceof CalendarLayerInfo ) {
                calendarLayers.add( (CalendarLayerInfo) layerInfo );
            }
            else {
                // Layers of other types are dropped instead of thrown; the new exception is passed
                // only so the log entry carries a stack trace.
                Log.e( TAG, "Layer should have calendar type!", new ClassCastException() );
            }
        }
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putSerializable( ARG_LAYERS, calendarLayers );
        fragment.setArguments( args );
        return fragment;
    }

    @Override public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Saved state is read first, so the list that was last saved is restored when the fragment
        // is recreated.
        if( savedInstanceState != null ) {
            calendarLayers = (ArrayList<CalendarLayerInfo>) savedInstanceState.getSerializable( ARG_LAYERS );
        }
        else {
            // Assumes the fragment was built through newInstance, which is what sets these
            // arguments.
            calendarLayers = (ArrayList<CalendarLayerInfo>) getArguments().getSerializable( ARG_LAYERS );
        }
    }

    @Override public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putSerializable( ARG_LAYERS, calendarLayers );
    }

    // <editor-fold description="UI Setup">
    @Override public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        displayListView();
    }

    @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.calendar_layout, container, false );
    }

    // </editor-fold>

    @Override public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // The host activity must implement OnEventSelectedListener; otherwise the cast fails and
        // is rethrown with a message naming the activity.
        try {
            eventSelectedListener = (OnEventSelectedListener) activity;
        } catch( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement OnEventSelectedListener" );
        }
    }

    private void displayListView() {
        // Without a view there is no ListView to fill, so nothing is set up.
        if( getView() == null ) {
            return;
        }
        EventListAdapter eventListAdapter = new EventListAdapter( getActivity(), R.id.listOfEvents, calendarLayers );
        ListView listOfEvents = getView().findViewById( R.id.listOfEvents );
        listOfEvents.setAdapter( eventListAdapter );
        // Lets typed text filter the visible events.
        listOfEvents.setTextFilterEnabled( true );

        listOfEvents.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The position indexes the list the adapter shows, filtered or not.
                eventSelectedListener.onEventSelected( (CalendarLayerInfo) parent.getItemAtPosition( position ) );
            }
        } );
    }
}
