/*
 * Mirrors a WebView's resources into a local cache while online and answers from that cache while
 * offline. Each load method records the current network state in loadOnInternet before loading. An
 * inner WebViewClient, installed once in setup, stands in front of the client passed to
 * setWebViewClient and forwards its callbacks to it. In the two shouldInterceptRequest callbacks
 * it either queues the URL or request for background fetching, when online, or looks up a stored
 * response, when offline. A background AsyncTask drains the queue: it fetches each item again with
 * OkHttp and stores successful answers through LocalCache as files. Their metadata goes into
 * FileMapping rows in the shared CacheDatabase.
 */
package com.bratarel.print4d.android.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.parser.WebResourceResponseParser;
import com.bratarel.print4d.android.persistence.CacheDatabase;
import com.bratarel.print4d.android.persistence.FileMapping;
import com.bratarel.print4d.android.persistence.LocalCache;
import com.bratarel.print4d.android.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewWithCache extends CustomWebView {
    public static final String TAG = WebViewWithCache.class.getSimpleName();

    /**
     * One database for all instances, created when the class is loaded from the context
     * Print4DManager returns; entries are looked up by URL.
     */
    public static final CacheDatabase CACHE = new CacheDatabase(Print4DManager.getContext());

    private OkHttpClient httpClient;
    /**
     * Last background task started by either cacheAsync method; a new task is created only when
     * none exists or this one has finished.
     */
    public AsyncTask<Void, Void, Void> cacheExecutor;
    /**
     * Filled from the intercept callbacks and drained by the background task on another thread, so
     * concurrent queues are used rather than plain lists.
     */
    private ConcurrentLinkedQueue<WebResourceRequest> requestsToCache = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<String> urlsToCache = new ConcurrentLinkedQueue<>();

    /**
     * Set by every load method and read for each intercepted resource: true sends resources to the
     * cache, false answers them from it.
     */
    private boolean loadOnInternet;
    /**
     * The client passed from outside is kept here instead of being handed to WebView, so the
     * wrapper stays installed and forwards to it.
     */
    private WebViewClient webClient;

    public WebViewWithCache(Context context) {
        this(context, null);
    }

    public WebViewWithCache(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebViewWithCache(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public WebViewWithCache(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // One OkHttp client per view, reused for every background fetch so its connections can be
        // shared.
        httpClient = new OkHttpClient();

        // The wrapper is installed once; later setWebViewClient calls only change where it
        // forwards.
        setupWebViewClientWrapper();
    }

    private void interceptRequest(WebResourceRequest request) {
        // The copy is built with no body, so only GET requests are fetched again; other methods
        // are skipped.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return;
        }
        Request.Builder builder;
        try {
            // The builder throws on URLs OkHttp does not accept, such as data: or file:, or on an
            // invalid header; such requests are logged and dropped.
            builder = new Request.Builder()
                    .url(request.getUrl().toString())
                    .method(request.getMethod(), null);

            // The WebView's request headers are copied so that the second fetch is sent like the
            // first.
            Map<String, String> headers = request.getRequestHeaders();
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            return;
        }
        Request cacheRequest = builder.build();
        Response response;
        try {
            // execute blocks until the answer arrives, which is why this runs only inside the
            // background task.
            response = httpClient.newCall(cacheRequest).execute();
        } catch (Exception e) {
            Log.e(TAG, e.getClass().getSimpleName(), e);
            return;
        }
        // Only a 2xx answer is stored: a 3xx (such as 304 to a copied conditional request) makes no
        // WebResourceResponse, and an error page must not replace a good copy.
        if (!response.isSuccessful()) {
            // The body is never read on this path, so closing it releases the connection.
            response.close();
            return;
        }

        // Status, reason phrase and headers are kept so that the stored copy can replay them; a
        // missing content-encoding header is replaced by utf-8 as the encoding argument.
        WebResourceResponse webResourceResponse = new WebResourceResponse(
                getMimeTypeFromResponse(response),
                response.header("content-encoding", "utf-8"),
                response.code(),
                getReasonPhraseFromResponse(response),
                mapHeaders(response.headers()),
                response.body().byteStream());

        // The entry is stored under the URL string of the built OkHttp request.
        interceptWebResourceResponse(cacheRequest.url().toString(), webResourceResponse);
    }

    /**
     * Returns null for a URL that was never stored, which lets WebView try to load it itself;
     * otherwise it rebuilds the response from the stored JSON metadata and attaches the saved file
     * through LocalCache.
     */
    private WebResourceResponse getCachedWebResourceResponse(String url) {
        FileMapping fileMapping = CACHE.getFileMappingByUrl(url);
        if (null != fileMapping) {
            WebResourceResponse webResourceResponse = WebResourceResponseParser.fromJsonString(fileMapping.getMetadata());
            LocalCache.getWebResourceFromFile(fileMapping.getLocalPath(), webResourceResponse);
            return webResourceResponse;
        }
        return null;
    }

    private String getReasonPhraseFromResponse(okhttp3.Response response) {
        String message = response.message();
        // WebResourceResponse rejects an empty reason phrase when it is given a status code, so an
        // empty message, as HTTP/2 answers have, becomes Unknown.
        return TextUtils.isEmpty(message) ? "Unknown" : message;
    }

    public String getMimeTypeFromResponse(Response response) {
        // Strips parameters: text/html; charset=UTF-8 becomes text/html, and a missing or empty
        // header gives text/plain.
        String mimeType = response.header("content-type");
        if (TextUtils.isEmpty(mimeType)) {
            return "text/plain";
        }
        int index = mimeType.indexOf(";");
        return index > -1 ? mimeType.substring(0, index) : mimeType;
    }

    private Map<String, String> mapHeaders(Headers okHeaders) {
        Map<String, String> headers = new HashMap<>();
        // Headers are flattened to one value per name; OkHttp's get returns the last value, so for
        // a repeated header only that one is kept.
        String[] names = okHeaders.names().toArray(new String[0]);
        for (String name : names) {
            headers.put(name, okHeaders.get(name));
        }
        return headers;
    }

    /**
     * Handles entries from the older string callback: a plain GET without the WebView's headers,
     * stored without status, reason or response headers.
     */
    private void interceptRequest(String url) {
        Request okRequest = new Request.Builder()
                .url(url)
                .build();
        try {
            Response response = httpClient.newCall(okRequest).execute();
            // Non-2xx answers are closed and not stored, as in the request-based version.
            if (!response.isSuccessful()) {
                response.close();
                return;
            }

            WebResourceResponse webResourceResponse = new WebResourceResponse(
                    getMimeTypeFromResponse(response),
                    response.header("content-encoding", "utf-8"),
                    response.body().byteStream());

            interceptWebResourceResponse(url, webResourceResponse);
        } catch (Exception e) {
            // Network and storage failures are only logged; the item has already been taken from
            // its queue and is not retried.
            Log.e(TAG, e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Writes a response to disk and records it in the database. A known URL reuses its file path
     * and gets a new timestamp and new metadata. A new URL gets the path LocalCache returns, in a
     * STREAM-type mapping.
     */
    private void interceptWebResourceResponse(String url, WebResourceResponse webResourceResponse) {
        CacheDatabase db = CACHE;
        FileMapping fileMapping = db.getFileMappingByUrl(url);
        if (null != fileMapping) {
            LocalCache.saveWebResourceResponseToFile(fileMapping.getLocalPath(), webResourceResponse);
            fileMapping.setTimestamp(System.currentTimeMillis());
            fileMapping.setMetadata(WebResourceResponseParser.toJsonString(webResourceResponse));
        } else {
            String path = LocalCache.saveWebResourceResponseToFile(null, webResourceResponse);
            fileMapping = new FileMapping(url, path, FileMapping.MimeType.STREAM, WebResourceResponseParser.toJsonString(webResourceResponse));
        }
        // Saved in both branches so that the updated fields of an existing entry also reach the
        // database.
        db.saveFileMapping(fileMapping);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // super is not called, so WebView keeps the wrapper; storing null makes the wrapper fall
        // back to WebViewClient's default behaviour.
        webClient = client;
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The network state is sampled once per load and governs every resource of that page until
        // the next load or reload.
        loadOnInternet = SystemUtil.isNetworkAvailable();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        // Same sampling as the other load methods, so no entry point skips the online/offline
        // decision.
        loadOnInternet = SystemUtil.isNetworkAvailable();
        super.loadUrl(url);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        loadOnInternet = SystemUtil.isNetworkAvailable();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loadOnInternet = SystemUtil.isNetworkAvailable();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void reload() {
        loadOnInternet = SystemUtil.isNetworkAvailable();
        // A reload checks the network again, so a page first opened offline can fill the cache
        // once a connection is back.
        super.reload();
    }

    private void setupWebViewClientWrapper() {
        // forwards all callbacks to the client set from outside and serves cached responses when offline
        super.setWebViewClient(new WebViewClient() {
            // Each callback uses the outside client when one is set and otherwise WebViewClient's
            // default; where a result is returned, it comes from whichever of the two ran.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (null != webClient) {
                    return webClient.shouldOverrideUrlLoading(view, request);
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (null != webClient) {
                    return webClient.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (null != webClient) {
                    webClient.onPageStarted(view, url, favicon);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != webClient) {
                    webClient.onPageFinished(view, url);
                } else {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (null != webClient) {
                    webClient.onLoadResource(view, url);
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (null != webClient) {
                    webClient.onPageCommitVisible(view, url);
                } else {
                    super.onPageCommitVisible(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                if (null != webClient) {
                    // The outside client is asked first, so a response it supplies is never
                    // replaced by a cached one.
                    response = webClient.shouldInterceptRequest(view, url);
                }
                // Online, the URL is queued for caching even if the outside client answered, and
                // its answer, possibly null, is passed back; offline, the cache is consulted only
                // when that answer is null.
                if (loadOnInternet) {
                    cacheAsync(url);
                } else if (null == response) {
                    response = getCachedWebResourceResponse(url);
                }
                return response;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = null;
                if (null != webClient) {
                    response = webClient.shouldInterceptRequest(view, request);
                }
                // Same decision as the string callback, but the whole request is queued so that
                // its method and headers can be copied.
                if (loadOnInternet) {
                    cacheAsync(request);
                } else if (null == response) {
                    // The lookup key is the request URL as a string; null from the lookup lets
                    // WebView fall back to its own loading.
                    response = getCachedWebResourceResponse(request.getUrl().toString());
                }
                return response;
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                if (null != webClient) {
                    webClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                } else {
                    super.onTooManyRedirects(view, cancelMsg, continueMsg);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (null != webClient) {
                    webClient.onReceivedError(view, errorCode, description, failingUrl);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (null != webClient) {
                    webClient.onReceivedError(view, request, error);
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (null != webClient) {
                    webClient.onReceivedHttpError(view, request, errorResponse);
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                if (null != webClient) {
                    webClient.onFormResubmission(view, dontResend, resend);
                } else {
                    super.onFormResubmission(view, dontResend, resend);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (null != webClient) {
                    webClient.doUpdateVisitedHistory(view, url, isReload);
                } else {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Without an outside client, the default WebViewClient behaviour cancels the load
                // on an SSL error.
                if (null != webClient) {
                    webClient.onReceivedSslError(view, handler, error);
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                if (null != webClient) {
                    webClient.onReceivedClientCertRequest(view, request);
                } else {
                    super.onReceivedClientCertRequest(view, request);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (null != webClient) {
                    webClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                if (null != webClient) {
                    return webClient.shouldOverrideKeyEvent(view, event);
                }
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (null != webClient) {
                    webClient.onUnhandledKeyEvent(view, event);
                } else {
                    super.onUnhandledKeyEvent(view, event);
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (null != webClient) {
                    webClient.onScaleChanged(view, oldScale, newScale);
                } else {
                    super.onScaleChanged(view, oldScale, newScale);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                if (null != webClient) {
                    webClient.onReceivedLoginRequest(view, realm, account, args);
                } else {
                    super.onReceivedLoginRequest(view, realm, account, args);
                }
            }
        });
    }

    private void cacheAsync(String url) {
        urlsToCache.add(url);
        // A new task starts only when none exists or the last one has finished; otherwise the URL
        // just waits in urlsToCache.
        if (null == cacheExecutor || AsyncTask.Status.FINISHED == cacheExecutor.getStatus()) {
            Log.d(TAG, "new web cache executor");
            cacheExecutor = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Runs until the queue is empty, so URLs added while it works are fetched by
                    // the same task.
                    while (!urlsToCache.isEmpty()) {
                        interceptRequest(urlsToCache.poll());
                    }
                    return null;
                }
            }.execute();
        }
    }

    private void cacheAsync(WebResourceRequest request) {
        requestsToCache.add(request);
        // Same start rule as the URL variant; otherwise the request just waits in requestsToCache.
        if (null == cacheExecutor || AsyncTask.Status.FINISHED == cacheExecutor.getStatus()) {
            Log.d(TAG, "new web cache executor");
            cacheExecutor = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Drains until empty, so requests queued during a fetch are handled in this
                    // same run.
                    while (!requestsToCache.isEmpty()) {
                        interceptRequest(requestsToCache.poll());
                    }
                    return null;
                }
            }.execute();
        }
    }
}
