package com.bratarel.print4d.android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.customviews.LoadingScreenView;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;
import com.bratarel.print4d.android.webservices.manager.P4DRestManager;

import java.util.List;

public class WebviewFragment extends Fragment implements ForwardScanResultListener {
    private String urlToLoad;
    private String scanRequestUrl;
    private WebView mainWebView;
    private OnScanRequestedListener scanRequestedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnScanRequestedListener; otherwise attach fails with a
            // message naming the activity.
            scanRequestedListener = (OnScanRequestedListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScanRequestedListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the same keys as onActivityCreated, so the values are back before the view is
        // built and the page loads.
        if (savedInstanceState != null) {
            urlToLoad = savedInstanceState.getString("urlToLoad");
            scanRequestUrl = savedInstanceState.getString("scanRequestUrl");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            urlToLoad = savedInstanceState.getString("urlToLoad");
            scanRequestUrl = savedInstanceState.getString("scanRequestUrl");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("urlToLoad", urlToLoad);
        outState.putString("scanRequestUrl", scanRequestUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LoadingScreenView loadingScreenView = (LoadingScreenView) view.findViewById(R.id.lsv_web);
        // The loading overlay stays until onPageFinished hides it.
        loadingScreenView.setVisibility(View.VISIBLE);
        mainWebView = (WebView) view.findViewById(R.id.webView);

        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);
        mainWebView.setBackgroundColor(Color.TRANSPARENT);

        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Scan links are consumed here; any other link gets the cookie first and is then
                // loaded into this same view.
                if (handleCustomActionsForUrl(url)) {
                    return true;
                } else {
                    set4DCookie(url);
                    view.loadUrl(url);
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingScreenView.setVisibility(View.GONE);
            }
        });

        if (urlToLoad != null) {
            if (!urlToLoad.startsWith("http")) {
                urlToLoad = "http://" + urlToLoad;
            }
        }
        set4DCookie(urlToLoad);
        mainWebView.loadUrl(urlToLoad);
    }

    private boolean handleCustomActionsForUrl(String url) {
        if (url != null && url.startsWith("bratarel://scan")) {
            // Kept so handleScannerResult can later read the callback from this link's query.
            scanRequestUrl = url;
            scanRequestedListener.onScanRequested();
            return true;
        }
        return false;
    }

    @Override
    public void handleScannerResult(String scanResult) {
        // Nothing runs until a scan link has been seen, and a null result is ignored.
        if (scanResult != null && scanRequestUrl != null) {
            // escape the scan result so it stays inside the JavaScript string literal; "%" is
            // encoded too, since the web view percent-decodes a javascript: URL before running it
            String escapedResult = scanResult.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(scanRequestUrl);
            List<UrlQuerySanitizer.ParameterValuePair> pairs = sanitizer.getParameterList();
            for(UrlQuerySanitizer.ParameterValuePair pair : pairs){
                // Parameter names match case-insensitively, and every callback parameter found is
                // run.
                if("callback".equalsIgnoreCase(pair.mParameter)){
                    // Example: a callback of showAsset(_{assetId}_) with the result it's becomes
                    // javascript:showAsset('it\'s').
                    String rawUrl = "javascript:" + pair.mValue.replace("_{assetId}_", "'" + escapedResult + "'");
                    mainWebView.loadUrl(rawUrl);
                }
            }
        }
    }

    private void set4DCookie(String url){
        if(url == null){
            return;
        }
        if(url.startsWith("http://")){
            url = url.substring(7);
        }else if(url.startsWith("https://")){
            url = url.substring(8);
        }
        // createInstance must run before the CookieSyncManager.getInstance call below.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        if(P4DRestManager.getCookie() != null && url.startsWith(P4DRestManager.getCookie().getDomain())){
            // Built as name=value; domain=domain and then synced, so the WebView sends it with the
            // next request.
            String cookieString = P4DRestManager.getCookie().getName() + "=" + P4DRestManager.getCookie().getValue() + "; domain=" + P4DRestManager.getCookie().getDomain();
            cookieManager.setCookie(P4DRestManager.getCookie().getDomain(), cookieString);
            CookieSyncManager.getInstance().sync();
        }
    }

    public void setUrl(String url) {
        urlToLoad = url;
    }
}
