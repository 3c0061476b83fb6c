package com.bratarel.print4d.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;

/**
 * A simple {@link Fragment} subclass showing a help page in a WebView.
 * Use the {@link HelpDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpDetailsFragment extends Fragment {

    private static final String EXTRA_PATH = "help_path";

    private String helpPath;

    public static final String TAG = HelpDetailsFragment.class.getSimpleName();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param filePath The path of the help page to load.
     * @return A new instance of fragment HelpDetailsFragment.
     */
    public static HelpDetailsFragment newInstance(String filePath) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH, filePath);

        HelpDetailsFragment fragment = new HelpDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved path is used; on first creation it comes from the newInstance
        // arguments.
        if (savedInstanceState != null) {
            helpPath = savedInstanceState.getString(EXTRA_PATH);
        } else {
            // Expects the arguments set by newInstance. Without them getArguments() returns null
            // here.
            helpPath = getArguments().getString(EXTRA_PATH);
        }
    }

    /**
     * Saves the path under the same key as the arguments, so both branches in onCreate read it the
     * same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, helpPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.help_details_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView helpWebView = (WebView) view.findViewById(R.id.helpWebView);

        WebSettings settings = helpWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // The path goes to loadUrl unchanged, so it must already be a loadable URL and not a bare
        // file name.
        helpWebView.loadUrl(helpPath);
    }

}
