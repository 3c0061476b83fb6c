/*
 * Keeps a static list of started activities in start order: onStart appends, onStop removes that
 * instance, the last entry counts as the one on top, and a non-empty list means the app is in the
 * foreground.
 */
package com.bratarel.print4d.android.activity;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedList;

public class ActivityRecord {

    public static final String TAG = ActivityRecord.class.getSimpleName();

    private static final LinkedList<AppCompatActivity> ACTIVITIES = new LinkedList<>();

    public static void onStop(AppCompatActivity activity) {
        if(ACTIVITIES.contains(activity))
            ACTIVITIES.remove(activity);
        else
            Log.e(TAG, "Record went wrong!", new IllegalStateException());
    }

    public static void onStart(AppCompatActivity activity) {
        ACTIVITIES.addLast(activity);
    }

    public static AppCompatActivity getCurrentOnTop(){
        // With no started activity the list is empty and get throws IndexOutOfBoundsException.
        return ACTIVITIES.get(ACTIVITIES.size()-1);
    }

    public static boolean isAppInForeground(){
        return !ACTIVITIES.isEmpty();
    }

}
