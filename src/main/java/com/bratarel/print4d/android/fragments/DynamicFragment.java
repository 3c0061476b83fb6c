package com.bratarel.print4d.android.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.R;
import com.bratarel.print4d.android.activity.DisplayActivity;
import com.bratarel.print4d.android.activity.PermissionActivity;
import com.bratarel.print4d.android.customviews.LoadingScreenView;
import com.bratarel.print4d.android.data.AssetInfo;
import com.bratarel.print4d.android.data.ChannelInfo;
import com.bratarel.print4d.android.data.ContactDetail;
import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.data.LayerInfo;
import com.bratarel.print4d.android.util.ForwardFileChooserResultListener;
import com.bratarel.print4d.android.util.ForwardScanResultListener;
import com.bratarel.print4d.android.util.OnFileChooserRequestedListener;
import com.bratarel.print4d.android.util.OnScanRequestedListener;
import com.bratarel.print4d.android.util.Print4DConstants;
import com.bratarel.print4d.android.webservices.manager.P4DRestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that create an instance of this fragment must implement
 * the {@link OnDynamicTileSelectedListener}, {@link OnScanRequestedListener}
 * and {@link OnFileChooserRequestedListener} interface.
 */
public class DynamicFragment extends Fragment implements ForwardScanResultListener, ForwardFileChooserResultListener {

    /**
     * Log tag for the error logs written by this fragment and by DownloadTask.
     */
    public static final String TAG = DynamicFragment.class.getSimpleName();

    /**
     * Bundle keys carry the class name as a prefix. The same keys are used for the arguments
     * written by newInstance and for the saved state, so onCreate reads either source the same
     * way. newInstance never sets the scan URL key, so it starts out null.
     */
    private static final String ARG_CHANNEL = DynamicFragment.class.getSimpleName() + ".ARG_CHANNEL";
    private static final String ARG_SELECTED_LAYER_ID = DynamicFragment.class.getSimpleName() + ".ARG_SELECTED_LAYER_ID";
    private static final String ARG_SELECTED_ASSET_ID = DynamicFragment.class.getSimpleName() + ".ARG_SELECTED_ASSET_ID";
    private static final String ARG_SCAN_REQUEST_URL = DynamicFragment.class.getSimpleName() + ".ARG_SCAN_REQUEST_URL";

    /**
     * Set in onAttach from the host activity, like the other two listener fields.
     */
    private OnDynamicTileSelectedListener tileSelectedListener;
    /**
     * Ids that pick the asset, and the layer inside it, from channel. onCreate turns them into
     * urlToLoad.
     */
    private String selectedLayerId;
    private String selectedAssetId;
    private ChannelInfo channel;
    /**
     * Stays null when the asset or layer id does not match anything in the channel.
     */
    private String urlToLoad;

    private WebView mainWebView;
    private OnScanRequestedListener scanRequestedListener;
    private String scanRequestUrl;

    private OnFileChooserRequestedListener fileChooserRequestedListener;
    /**
     * Replaced by a new dialog for each download and handed to that download's DownloadTask.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Callback of the page's pending file input. handleFileChooserResult answers it once and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Top bar content last requested by the page. Setting one of these clears the other, so only
     * one of them is non-null after a command has been handled.
     */
    private String topItemsJSON;
    private String topTitle;
    /**
     * The contact waiting to be added. It is kept across the permission request so addContact can
     * try again after permission is granted, and it is cleared only when adding succeeds.
     */
    private ContactLayerInfo pendingContactData;

    public DynamicFragment() {
    }

    /**
     * The channel is stored as a Serializable, and the asset and layer ids as strings. The scan
     * URL starts out unset.
     */
    public static DynamicFragment newInstance(ChannelInfo channel, String assetId, String layerId) {
        DynamicFragment fragment = new DynamicFragment();
        Bundle arg = new Bundle();
        arg.putSerializable(ARG_CHANNEL, channel);
        arg.putString(ARG_SELECTED_ASSET_ID, assetId);
        arg.putString(ARG_SELECTED_LAYER_ID, layerId);

        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Saved state is read in place of the arguments, so a scan URL recorded before recreation
        // is restored.
        if (savedInstance != null) {
            channel = (ChannelInfo) savedInstance.getSerializable(ARG_CHANNEL);
            selectedAssetId = savedInstance.getString(ARG_SELECTED_ASSET_ID);
            selectedLayerId = savedInstance.getString(ARG_SELECTED_LAYER_ID);
            scanRequestUrl = savedInstance.getString(ARG_SCAN_REQUEST_URL);
        } else {
            channel = (ChannelInfo) getArguments().getSerializable(ARG_CHANNEL);
            selectedAssetId = getArguments().getString(ARG_SELECTED_ASSET_ID);
            selectedLayerId = getArguments().getString(ARG_SELECTED_LAYER_ID);
            scanRequestUrl = getArguments().getString(ARG_SCAN_REQUEST_URL);
        }

        // A layer's own URL is preferred. When it is null, Print4DManager builds one from the
        // asset id and layer id. If the asset or the layer is not found, urlToLoad stays null.
        AssetInfo asset = channel.getAssetWithId(selectedAssetId);
        if (asset != null) {
            LayerInfo layer = asset.getLayerForId(selectedLayerId);
            if (layer != null) {
                urlToLoad = layer.getUrl();
                if (urlToLoad == null) {
                    urlToLoad = Print4DManager.urlToVisualizeLayer(asset.getAssetId(), layer.getLayerId());
                }
            }
        }


    }

    @Override
    public void onAttach(Activity activity) {
        // Each of the three casts must succeed. Any failure is rethrown with a message naming all
        // three interfaces.
        super.onAttach(activity);
        try {
            tileSelectedListener = ((OnDynamicTileSelectedListener) activity);
            scanRequestedListener = ((OnScanRequestedListener) activity);
            fileChooserRequestedListener = ((OnFileChooserRequestedListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDynamicTileSelectedListener, OnScanRequestedListener " +
                    "& OnFileChooserRequestedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the same four keys that onCreate reads back.
        outState.putSerializable(ARG_CHANNEL, channel);
        outState.putString(ARG_SELECTED_ASSET_ID, selectedAssetId);
        outState.putString(ARG_SELECTED_LAYER_ID, selectedLayerId);
        outState.putString(ARG_SCAN_REQUEST_URL, scanRequestUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dynamic_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // The loading screen stays up until onPageFinished hides it.
        LoadingScreenView loadingScreenView = (LoadingScreenView) root.findViewById(R.id.lsv_dynamic);
        loadingScreenView.setVisibility(View.VISIBLE);

        mainWebView = (WebView) root.findViewById(R.id.webView);
        // JavaScript must stay enabled because handleScannerResult sends the scan result into the
        // page as a javascript: URL. Wide viewport together with overview mode scales the page to
        // the screen width.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        mainWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);
        mainWebView.setBackgroundColor(Color.TRANSPARENT);

        mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Custom commands are checked before tile links. The method always returns true,
                // so the WebView never navigates by itself. Ordinary URLs are loaded here after
                // the cookie is set, and tile links are not loaded at all.
                if (handleCustomActionsForUrl(url)) {
                    return true;
                }

                if (shouldLoadUrl(url)) {
                    set4DCookie(url);
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, not only the first one.
                loadingScreenView.setVisibility(View.GONE);
                mainWebView.setVisibility(View.VISIBLE);
            }

        });
        mainWebView.setWebChromeClient(new WebChromeClient() {

            // All four signatures feed the same single callback. A new request replaces any
            // unanswered one.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mUploadMessage = valueCallback;
                fileChooserRequestedListener.onFileChooserRequested();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Adapts the newer array callback to the single-Uri path: a null result stays
                // null, and a Uri becomes a one-element array. Returning true tells the WebView
                // that the callback will be called.
                openFileChooser(uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri}));
                return true;
            }
        });

        mainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final FragmentActivity activity = getActivity();
                // The URL is HTML-unescaped twice, so a doubly escaped "&amp;amp;" becomes "&amp;"
                // and then "&".
                String cleanURL = Html.fromHtml(Html.fromHtml(url).toString()).toString();
                String filename;
                // The fragment is cut off before the query. For example,
                // ".../files/a%20b.pdf?x=1#p" becomes ".../files/a%20b.pdf", the name taken is
                // "a%20b.pdf", and decoding turns it into "a b.pdf".
                if(cleanURL.contains("#")){
                    cleanURL = cleanURL.substring(0, cleanURL.lastIndexOf('#'));
                }
                if(cleanURL.contains("?")){
                    cleanURL = cleanURL.substring(0, cleanURL.lastIndexOf('?'));
                }

                filename = cleanURL.substring(cleanURL.lastIndexOf('/') + 1);
                // A malformed percent sequence throws IllegalArgumentException. In that case the
                // name keeps its encoded form.
                try{
                    filename = URLDecoder.decode(filename, "UTF-8");
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e){

                }
                // keep the decoded name inside the downloads folder
                filename = filename.substring(filename.lastIndexOf('/') + 1);
                // The dialog stays indeterminate until DownloadTask publishes a percentage, which
                // it does only when the server reports a length.
                mProgressDialog = new ProgressDialog(activity);
                mProgressDialog.setMessage("Downloading " + filename);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(true);

                // execute this when the downloader must be fired
                final DownloadTask downloadTask = new DownloadTask(activity, mProgressDialog, filename);
                // The original URL, with its query, is fetched. The cleaned URL only serves to
                // build the file name.
                downloadTask.execute(url);
            }
        });

        // The cookie is set before the first load so that the first request already carries it.
        set4DCookie(urlToLoad);

        mainWebView.loadUrl(urlToLoad);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the WebView's timers and scripts in step with the fragment's lifecycle.
        mainWebView.onResume();
    }

    @Override
    public void onPause() {
        mainWebView.onPause();

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored in both branches. When PermissionActivity returns, adding the
        // contact is tried again only if the permission is now present. When the attachment viewer
        // returns, every file in the downloads folder is deleted, not only the one that was shown.
        switch (requestCode) {
            case DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY:
                if (PermissionActivity.hasWriteContactsPermission(getContext())) {
                    addContact();
                }
                break;
            case Print4DConstants.SHOW_ATTACHMENT_REQUEST_CODE:
                final File downloadsFolder = new File(getActivity().getFilesDir(), "downloads");
                for (String filename : downloadsFolder.list()) {
                    File fileToDelete = new File(downloadsFolder, filename);
                    fileToDelete.delete();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Matches by prefix. It returns true for all four command prefixes even when parsing fails, so
     * those URLs are never loaded, and it returns false for anything else.
     */
    private boolean handleCustomActionsForUrl(String url) {
        if (url != null && url.startsWith("bratarel://scan")) {
            this.scanRequestUrl = url;
            scanRequestedListener.onScanRequested();
            return true;
        }

        if (url != null && url.startsWith("bratarel://settopnavigationitems")) {
            try {
                // Cleared first so that a missing or failing data part leaves no stale items.
                topItemsJSON = null;
                int dataPos = url.indexOf("data=");
                if (dataPos != -1) {
                    // Everything after the first "data=" up to the end of the URL is URL-decoded.
                    // For example, "...?data=%5B%5D" yields "[]".
                    topItemsJSON = URLDecoder.decode(url.substring(dataPos + 5), "UTF-8");
                    topTitle = null;

                    // When the fragment is not visible, the values are only stored, and they stay
                    // readable through getTopItemsJSON and getTopTitle.
                    if (isVisible()) {
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity instanceof DisplayActivity) {
                            ((DisplayActivity) fragmentActivity).parseAndShowTopNavigation(topItemsJSON);
                        }
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "Error paring URL", e);
            }

            return true;
        }

        if (url != null && url.startsWith("bratarel://settitle")) {
            try {
                int titleStartIndex = url.indexOf("title=");
                if (titleStartIndex != -1) {
                    // Takes the rest of the URL after "title=". An empty title is ignored, and the
                    // previous items or title are kept.
                    String title = URLDecoder.decode(url.substring(titleStartIndex + 6), "UTF-8");
                    if (title != null && title.length() > 0) {
                        topItemsJSON = null;
                        topTitle = title;

                        if (isVisible()) {
                            FragmentActivity fragmentActivity = getActivity();
                            if (fragmentActivity instanceof DisplayActivity) {
                                ((DisplayActivity) fragmentActivity).setTitle(topTitle, null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error paring URL", e);
            }

            return true;
        }

        if (url != null && url.startsWith("bratarel://actionsheet")) {
            try {
                int dataPos = url.indexOf("data=");
                if (dataPos != -1) {
                    final String jsonString = URLDecoder.decode(url.substring(dataPos + 5), "UTF-8");
                    // The JSON holds "t" for the type, "a" for the action array and "l" for the
                    // contact layer. Only type "contact" opens a sheet. A missing key throws, and
                    // the exception is logged.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String typeString = jsonObject.getString("t");
                    if (typeString != null && "contact".equalsIgnoreCase(typeString)) {
                        showActionSheet(jsonObject.getJSONArray("a"), new ContactLayerInfo(jsonObject.getJSONObject("l")));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing URL", e);
            }

            return true;
        }

        return false;
    }

    /**
     * Shows the action sheet for the given arguments.
     *
     * @param types        the available types
     * @param contactLayer the contact data
     * @throws JSONException if a JSON error occurs
     */
    private void showActionSheet(JSONArray types, ContactLayerInfo contactLayer) throws JSONException {
        // Shows nothing when there are no actions or no contact. Buttons are labelled with phone
        // numbers, email addresses or fixed strings, and the click handler later tells them apart
        // by that text.
        if (null == types || types.length() == 0 || contactLayer == null) {
            return;
        }

        List<String> buttonStrings = new ArrayList<>();

        // contacts may be null. In that case only the map and address book buttons can appear.
        List<ContactDetail> contacts = contactLayer.getContacts();

        boolean hasAddressString = false;

        for (int i = 0; i < types.length(); i++) {
            String type = types.getString(i);
            if ("call".equalsIgnoreCase(type) && contacts != null) {
                for (ContactDetail contact : contactLayer.getContacts()) {
                    if (contact.getType() == Print4DConstants.CONTACT_TYPE_MOBILE || contact.getType() == Print4DConstants.CONTACT_TYPE_PHONE) {
                        String nr = contact.getDetail();
                        if (nr != null && isPhoneNrValid(nr)) {
                            buttonStrings.add(nr);
                        }
                    }
                }
            } else if ("mail".equalsIgnoreCase(type) && contacts != null) {
                for (ContactDetail contact : contactLayer.getContacts()) {
                    if (contact.getType() == Print4DConstants.CONTACT_TYPE_EMAIL) {
                        String mail = contact.getDetail();
                        if (mail != null && isValidEmail(mail)) {
                            buttonStrings.add(mail);
                        }
                    }
                }
            } else if (("maps".equalsIgnoreCase(type) || "directions".equalsIgnoreCase(type)) && !hasAddressString) {
                buttonStrings.add(getString(R.string.contact_button_show_on_map));
                hasAddressString = true;
            } else if ("addressbook".equalsIgnoreCase(type)) {
                buttonStrings.add(getString(R.string.contact_button_add_to_addressbook));
            } else if ("homepage".equalsIgnoreCase(type) && contacts != null) {
                boolean hasHomepage =
                        contactLayer.getContacts().stream().anyMatch(
                                contactDetail -> contactDetail.getType() == Print4DConstants.CONTACT_TYPE_INTERNET);
                if (hasHomepage) {
                    buttonStrings.add(getString(R.string.contact_button_homepage));
                }
            }
        }

        // Cancel is appended only when there is at least one real action, so a dialog never
        // consists of Cancel alone.
        if (buttonStrings.size() == 0) {
            return;
        }

        buttonStrings.add(getString(R.string.action_cancel));
        final CharSequence[] items = new CharSequence[buttonStrings.size()];
        buttonStrings.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fixed labels are compared first, then the phone pattern, then the email
                // pattern. Cancel matches none of them, so choosing it only closes the dialog.
                if (items.length > which) {
                    if (getString(R.string.contact_button_add_to_addressbook).equalsIgnoreCase(items[which].toString())) {
                        pendingContactData = contactLayer;
                        addContact();
                    } else if (getString(R.string.contact_button_show_on_map).equalsIgnoreCase(items[which].toString())) {
                        // The query is opened as a URI with ACTION_VIEW. A null or empty query
                        // does nothing.
                        String gmapsQuery = contactLayer.getMapsQuery();
                        if (null != gmapsQuery && gmapsQuery.length() > 0) {
                            Uri intentUri = Uri.parse(gmapsQuery);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                            startActivity(mapIntent);
                        }
                    } else if (getString(R.string.contact_button_homepage).equalsIgnoreCase(items[which].toString())) {

                        // The first contact of internet type supplies the link.
                        String link = null;
                        for (ContactDetail contactDetail : contactLayer.getContacts()) {
                            if (contactDetail.getType() == Print4DConstants.CONTACT_TYPE_INTERNET) {
                                link = contactDetail.getDetail();
                                break;
                            }
                        }

                        if (null != link && link.length() > 0) {

                            if (!link.startsWith("http")) {
                                link = "http://" + link;
                            }

                            Uri intentUri = Uri.parse(link);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                            startActivity(browserIntent);
                        }

                    } else if (isPhoneNrValid(items[which].toString())) {
                        // ACTION_DIAL opens the dialer with the number filled in. The number is
                        // the button text, with any slashes still in it.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + items[which].toString()));
                        startActivity(intent);
                    } else if (isValidEmail(items[which].toString())) {
                        // The rfc822 type limits the chooser to email clients. The address goes
                        // into EXTRA_EMAIL as a one-element array.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{items[which].toString()});
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        // The list view exists only once the dialog is shown, so it is restyled here. The wrapper
        // forwards every call to the original adapter and changes only how each row looks.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                ListView list = ((AlertDialog) dialog).getListView();
                final ListAdapter originalAdapter = list.getAdapter();

                list.setAdapter(new ListAdapter() {
                    @Override
                    public boolean areAllItemsEnabled() {
                        return originalAdapter.areAllItemsEnabled();
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return originalAdapter.isEnabled(position);
                    }

                    @Override
                    public void registerDataSetObserver(DataSetObserver observer) {
                        originalAdapter.registerDataSetObserver(observer);
                    }

                    @Override
                    public void unregisterDataSetObserver(DataSetObserver observer) {
                        originalAdapter.unregisterDataSetObserver(observer);
                    }

                    @Override
                    public int getCount() {
                        return originalAdapter.getCount();
                    }

                    @Override
                    public Object getItem(int position) {
                        return originalAdapter.getItem(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return originalAdapter.getItemId(position);
                    }

                    @Override
                    public boolean hasStableIds() {
                        return originalAdapter.hasStableIds();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = originalAdapter.getView(position, convertView, parent);

                        // Assumes that each row of the default item layout is a TextView.
                        TextView tvText = (TextView) v;
                        tvText.setTextColor(getResources().getColor(R.color.tint_color));
                        tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_18));
                        tvText.setGravity(Gravity.CENTER);

                        return v;
                    }

                    @Override
                    public int getItemViewType(int position) {
                        return originalAdapter.getItemViewType(position);
                    }

                    @Override
                    public int getViewTypeCount() {
                        return originalAdapter.getViewTypeCount();
                    }

                    @Override
                    public boolean isEmpty() {
                        return originalAdapter.isEmpty();
                    }
                });

            }
        });
        alert.show();
    }

    /**
     * Adds pendingContactData when the permission is present. Otherwise it requests the
     * permission, and onRequestPermissionsResult or onActivityResult calls this method again. On
     * an error the contact stays pending so a later attempt can reuse it.
     */
    private void addContact() {
        if (pendingContactData == null) {
            return;
        }

        if (PermissionActivity.hasWriteContactsPermission(getContext())) {
            String error = Print4DManager.addContact(pendingContactData);
            if (error != null) {
                Toast.makeText(getActivity(), getString(R.string.contact_not_added_text) + ": " + error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.contact_added_text), Toast.LENGTH_SHORT).show();
                pendingContactData = null;
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If the permission is still missing after the system prompt, PermissionActivity is
            // started. Its request code is the one onActivityResult checks to try again.
            case PermissionActivity.REQUEST_CODE_WRITE_CONTACTS_PERMISSION:
                if (PermissionActivity.hasWriteContactsPermission(getContext())) {
                    addContact();
                } else {
                    PermissionActivity.startInstance(this, Manifest.permission.WRITE_CONTACTS, DisplayActivity.REQUEST_CODE_PERMISSION_ACTIVITY);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean isValidEmail(String email) {
        if (null == email) {
            return false;
        }

        // Surrounding whitespace is ignored when matching.
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    private boolean isPhoneNrValid(String nr) {
        if (null == nr) {
            return false;
        }

        // Slashes are removed only for the check. For example, "030/1234567" is matched as
        // "0301234567".
        nr = nr.replace("/", "");
        return Patterns.PHONE.matcher(nr.trim()).matches();
    }

    @Override
    public void handleFileChooserResult(Uri resultURL) {
        // A null result is also passed on, so the page's pending chooser finishes. Clearing the
        // callback afterwards means a second result is ignored.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(resultURL);
        }
        mUploadMessage = null;
    }

    @Override
    public void handleScannerResult(String scanResult) {
        // Needs both a result and the URL of an earlier scan request. scanRequestUrl is not
        // cleared, so later results reuse the same callback.
        if (scanResult == null || scanRequestUrl == null) {
            return;
        }

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(scanRequestUrl);
        List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();

        Iterator<UrlQuerySanitizer.ParameterValuePair> iter = parameters.iterator();

        while (iter.hasNext()) {
            UrlQuerySanitizer.ParameterValuePair next = iter.next();
            // Every parameter named "callback" is run. Inside its value, the placeholder
            // _{assetId}_ is replaced by the quoted, escaped result, so a scanned it's is inserted
            // as 'it\'s'.
            if ("callback".equalsIgnoreCase(next.mParameter)) {
                // escape the scanned text so it stays a JavaScript string literal; "%" is encoded
                // too, since the web view percent-decodes a javascript: URL before running it
                String escapedResult = scanResult.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                String jsCode = next.mValue.replace("_{assetId}_", "'" + escapedResult + "'");

                String js = "javascript:" + jsCode;
                mainWebView.loadUrl(js);
            }
        }
    }

    private void set4DCookie(String url) {
        if (url == null) {
            return;
        }

        // Adds the cookie if necessary
        if(url.startsWith("http://")){
            url = url.substring(7);
        }else if(url.startsWith("https://")){
            url = url.substring(8);
        }
        // The sync manager instance is created before getInstance and sync are called on it.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();

        if (P4DRestManager.getCookie() != null && url.startsWith(P4DRestManager.getCookie().getDomain())) {
            String cookie = P4DRestManager.getCookie().getName() + "=" + P4DRestManager.getCookie().getValue() + "; domain=" + P4DRestManager.getCookie().getDomain();
            cookieManager.setCookie(P4DRestManager.getCookie().getDomain(), cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    private boolean shouldLoadUrl(String url) {

        // Query parameter names are compared without regard to case, and a repeated parameter
        // keeps its last value.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
        List<UrlQuerySanitizer.ParameterValuePair> parameters = sanitizer.getParameterList();

        String layerId = null;
        String assetId = null;

        Iterator<UrlQuerySanitizer.ParameterValuePair> iter = parameters.iterator();

        while (iter.hasNext()) {
            UrlQuerySanitizer.ParameterValuePair next = iter.next();
            if ("layerid".equalsIgnoreCase(next.mParameter)) {
                layerId = next.mValue;
            }

            if ("assetid".equalsIgnoreCase(next.mParameter)) {
                assetId = next.mValue;
            }
        }

        // Only load url if there is no layerId and assetId
        if (layerId == null && assetId == null) {
            return true;
        } else {
            tileSelectedListener.onTileSelected(layerId, assetId);
            return false;
        }

    }

    /**
     * Null until the page sends settitle, and reset to null by settopnavigationitems.
     */
    public String getTopTitle() {
        return topTitle;
    }

    /**
     * Null until the page sends settopnavigationitems, and reset to null by settitle.
     */
    public String getTopItemsJSON() {
        return topItemsJSON;
    }

    // --- Interfaces

    public interface OnDynamicTileSelectedListener {

        /**
         * Receives the ids taken from a link the page tried to open.
         */
        void onTileSelected(String layerId, String assetId);

    }

    /**
     * The type Download task class in order to download files
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String fileName;
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mProgressDialog;

        public DownloadTask(Context context, ProgressDialog mProgressDialog, String fileName) {
            this.context = context;
            this.mProgressDialog = mProgressDialog;
            this.fileName = fileName;

            // Both the Cancel button and a back-press cancel call cancel(true). The read loop also
            // stops once isCancelled is set.
            this.mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    cancel(true);
                }
            });

            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Request cancel() API
                    cancel(true);
                }
            });
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                final File downloadsFolder = new File(context.getFilesDir(), "downloads");
                downloadsFolder.mkdirs();

                // An existing file with the same name is overwritten.
                output = new FileOutputStream(downloadsFolder + "/" + fileName);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling through the progress dialog
                    if (isCancelled()) {
                        input.close();
                        break;
                    }
                    // For example, 2048 bytes read out of 8192 publishes 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel. It releases the lock
            // and deletes the partial file.
            mWakeLock.release();

            final File downloadsFolder = new File(context.getFilesDir(), "downloads");
            File fileToDelete = new File(downloadsFolder, fileName);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running from here until onPostExecute or
            // onCancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The lock is taken before the dialog is shown, and each end path releases it.
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Any error message is replaced by a generic toast, and its details are dropped.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                Toast.makeText(context, "Download error.", Toast.LENGTH_LONG).show();
            else {

                try {
                    final File downloadsFolder = new File(context.getFilesDir(), "downloads");
                    File fileToOpen = new File(downloadsFolder, fileName);

                    // A missing file is only logged, and the code still goes on to open it.
                    if (!fileToOpen.exists()) {
                        Log.e(TAG, "NO FILE EXISTS");
                    }

                    // The FileProvider URI, together with the read grant, lets the viewer app read
                    // a file in private storage. The request code is the one the cleanup branch of
                    // onActivityResult matches.
                    Uri fileUri = FileProvider.getUriForFile(context,
                            getString(R.string.fileprovider_authorities),
                            fileToOpen);

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, fileUri);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivityForResult(viewIntent, Print4DConstants.SHOW_ATTACHMENT_REQUEST_CODE);

                } catch (Exception e) {
                    Log.e(TAG, "Error opening attachment", e);
                }
            }
        }
    }
}
