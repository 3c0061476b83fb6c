/*
 * Shows a network-error screen with a retry button. showInContainer adds the fragment into a given
 * container, optionally on the back stack. The retry button either finishes the activity or
 * removes just this fragment.
 */
package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bratarel.print4d.android.R;

public class NetworkErrorFragment extends Fragment {

    public static final String TAG = NetworkErrorFragment.class.getSimpleName();


    public static void showInContainer(FragmentManager parentFrManager, int container, boolean addToBackStack) {
        // add, not replace, so any fragment already in the container stays underneath the error
        // screen.
        FragmentTransaction ft = parentFrManager.beginTransaction().add(container, new NetworkErrorFragment());

        if (addToBackStack) {
            ft.addToBackStack(TAG);
        }

        ft.commit();
    }

    public NetworkErrorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_network_error, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at most one back-stack entry, the activity is finished. Otherwise only this
                // fragment is removed in a new transaction, and the back stack is not popped.
                if (getFragmentManager().getBackStackEntryCount() <= 1) {
                    getActivity().finish();
                } else {
                    getFragmentManager().beginTransaction().remove(NetworkErrorFragment.this).commit();
                }
            }
        });
    }
}
