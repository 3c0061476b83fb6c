/*
 * Posts camera frames to a tracking server to find the layer they show, adds scanned contact cards
 * to the device address book, and builds the User-Agent and layer URLs the app uses. The
 * Application subclass stores itself in a static field during onCreate and loads the server URLs,
 * token and key from string resources there; every static helper that reaches getContext depends
 * on that having run first. trackImage is the main path: it calls processPicture, which calls
 * resolveDesiredSize to shrink the frame to JPEG before upload, then parses the JSON reply into a
 * layer string. The device and version getters fill static caches lazily on first call.
 */
package com.bratarel.print4d.android;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.bratarel.print4d.android.data.ContactLayerInfo;
import com.bratarel.print4d.android.util.Print4DConstants;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be declared as the application class so that onCreate runs before any static helper that
 * reads the context.
 */
public class Print4DManager extends MultiDexApplication {
	
	private final static String TAG = "Print4DManager";
	
	/**
	 * Set only in onCreate; getContext and getRes dereference it, so calling them earlier throws a
	 * NullPointerException.
	 */
	private static volatile Print4DManager instance;
	
	// app state variables
	private static Boolean debugMode = false;
	
	// server variables
	public static String serverUrl;
	/**
	 * Appended as the libversion query parameter by urlToVisualizeLayer.
	 */
	private static final String LIB_VERSION = "2";
	
	// Youtube developer key
	private static String youtubeDeveloperKey;
	public static String getYoutubeDeveloperKey() {
		return youtubeDeveloperKey;
	}
	
	// User Agent generator
	private static String appVersion = null;
	private static String deviceModel = null;
	private static String deviceOS = null;

	/**
	 * Produces "<app name>/<version> (<device model>; Android <release>)", with each part taken
	 * from the cached getters below.
	 */
	public static String getUserAgent() {
		return getContext().getString(R.string.app_name) + "/" + getAppVersion() + " (" + getDeviceModel() + "; Android " + getDeviceOs() + ")";
	}	
		
	// Tracking
	/*
	 * Service to send the camera image to and get the assetPath and layerId as response.
	 * Image will be sent in a quality / size specified by TRACKING_IMG_QULITY and 
	 * TRACKING_IMG_MIN_SIZE
	 */
	private static final int TRACKING_IMG_QULITY = 75;
	/**
	 * Target length in pixels of the shorter image side after scaling; see resolveDesiredSize.
	 */
	private static final int TRACKING_IMG_MIN_SIZE = 300;
	private static String serverTrackingUrl;
	private static String trackingToken;
	
	/**
	 * Returns the reply's name value with its first six characters dropped, or null when the
	 * bitmap is null, the status is not 200, the JSON holds no usable name, or anything throws.
	 * After the null check the bitmap is recycled on every path, so callers must not use it
	 * afterwards.
	 */
	public static String trackImage(Bitmap bmp) {
		String layerInfo = null;
		// Check param
		if (bmp == null) {
			return null;
		}
		
		try {
			String userAgent = Print4DManager.getUserAgent();
			// Prepare POST call
			BasicHttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost(Print4DManager.serverTrackingUrl);

			// Register custom SSL socket factory
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// A null KeyStore makes the factory use the platform's default trust store, and the
			// strict verifier requires the certificate host to match.
			SSLSocketFactory sslFactory = new SSLSocketFactory((KeyStore) null);
			sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			// Only https on port 443 is registered, so a tracking URL with any other scheme makes
			// execute throw and the method returns null through the catch.
			schemeRegistry.register(new Scheme("https", sslFactory, 443));
			// Each call builds its own single-connection client, so no connection is reused
			// between calls.
			ClientConnectionManager ccm = new SingleClientConnManager(httppost.getParams(),	schemeRegistry);
			HttpClient httpclient = new DefaultHttpClient(ccm, httppost.getParams());

			// Set protocol version and user-agent
			httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

			// Prepare picture and token
			ByteArrayOutputStream returnStream;
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);											
			// processPicture returns null if compression throws; toByteArray then throws a
			// NullPointerException, which the catch below logs.
			returnStream = Print4DManager.processPicture(bmp);
			
			reqEntity.addPart("image", new ByteArrayBody(returnStream.toByteArray(), "query.img"));
			StringBody sb = new StringBody(Print4DManager.trackingToken);
			reqEntity.addPart("token", sb);
			httppost.setEntity(reqEntity);

			// Perform POST call
			HttpResponse response = httpclient.execute(httppost, localContext);
			
			// Evaluate response (finally)
			if (response != null) {
				// Inspect response
				StatusLine status = response.getStatusLine();
				// The body is read before the status check, so error bodies are consumed as well.
				String content = EntityUtils.toString(response.getEntity());
				
				// Error - return null
				if (HttpStatus.SC_OK != status.getStatusCode()) {
					bmp.recycle();
					return null;
				}
				
				// OK - Evaluate response - content is JSON array with the assetPath and 
				//                          layerId as name parameter in the metadata tag
				JSONArray results = new JSONArray(content);
				if (results.length() > 0) {
					JSONObject result = results.getJSONObject(0);
					if (result.has("metadata")) {
						JSONObject metaData = result.getJSONObject("metadata");
						// The name must exceed six characters so that substring(6) leaves at least
						// one; for example "abcdefXYZ" yields "XYZ".
						if (metaData.has("name") && metaData.getString("name").length() > 6) {
							String name = metaData.getString("name");
							layerInfo = name.substring(6);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
		
		// Returning null will end up in displaying the picture cannot be analyze
		bmp.recycle();
		return layerInfo;
	}
	
	/**
	 * Scales to the size from resolveDesiredSize without filtering and encodes it as JPEG at
	 * quality 75; the stream is closed before returning, which has no effect on a
	 * ByteArrayOutputStream.
	 */
	private static ByteArrayOutputStream processPicture(Bitmap bmp) {
		try {
			// Get bitmap of image to scale it down considering min size
			ByteArrayOutputStream returnStream = new ByteArrayOutputStream();
			Pair<Integer, Integer> newDimens = resolveDesiredSize(bmp.getWidth(), bmp.getHeight());
			// Rebinding bmp leaves the caller's bitmap untouched; only trackImage recycles that
			// one.
			bmp = Bitmap.createScaledBitmap(bmp, newDimens.first, newDimens.second, false); 
			bmp.compress(Bitmap.CompressFormat.JPEG, TRACKING_IMG_QULITY, returnStream);
			returnStream.close();
			return returnStream;
		} catch (IOException e) {
			Log.e(TAG, "ERROR", e);
		}
		return null;
	}
	
	/**
	 * Scales so the shorter side becomes 300 while keeping the aspect ratio. For 600x800, f is 2,
	 * giving 300x400; for 1200x900, f is 3, giving 400x300. Smaller images are enlarged: 150x200
	 * gives 300x400. Square images take the else branch.
	 */
	private static Pair<Integer, Integer> resolveDesiredSize(int originalWidth, int originalHeight){
		int newHeight, newWidth;
		if (originalWidth < originalHeight) {
			float f = originalWidth/((float)TRACKING_IMG_MIN_SIZE);
			newHeight = Math.round(originalHeight/f);
			newWidth = TRACKING_IMG_MIN_SIZE;
			
		} else {
			float f = originalHeight/((float)TRACKING_IMG_MIN_SIZE);
			newWidth =  Math.round(originalWidth/f);
			newHeight = TRACKING_IMG_MIN_SIZE; 
		}
		return new Pair<Integer, Integer>(newWidth, newHeight);
	}
	
	/**
	 * Cached after the first call; falls back to "1.0" when the package info cannot be found.
	 */
	public static String getAppVersion() {
		if (appVersion == null) {
	        try {
	        	appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0 ).versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	        	appVersion = "1.0";
	        }
		}
        return appVersion;
    }
	
	public static String getDeviceModel() {
		if (deviceModel == null) {
			String manufacturer = android.os.Build.MANUFACTURER;
		    String model = android.os.Build.MODEL;
		    // Avoids repeating the manufacturer: model "Maker X1" stays "Maker X1", while model
		    // "X1" from "Maker" becomes "Maker X1".
		    if (model.startsWith(manufacturer)) {
		    	deviceModel = model;
		    } else {
		    	deviceModel = manufacturer + " " + model;
		    }
		}
		return deviceModel;
	}

	public static String getDeviceOs() {
		if (deviceOS == null) {
			deviceOS = android.os.Build.VERSION.RELEASE;
		}
		return deviceOS;
	}
	
	/**
	 * Returns null on success, the contact_empty_text string for a null argument, or the exception
	 * message when the batch insert fails.
	 */
	public static String addContact(ContactLayerInfo contactLInfo) {
		if (contactLInfo == null) {
			return getContext().getString(R.string.contact_empty_text);
		}
		
		// detail fields
		String workPhone = null;
		String privatePhone = null;
		String email = null;
		String website = null;
		
		// separate the contact details
		for(int i = 0; i < contactLInfo.getContacts().size(); i++) {
			int type = contactLInfo.getContacts().get(i).getType();
			String detail = contactLInfo.getContacts().get(i).getDetail();
			if (detail != null && detail.length() != 0) {
				switch (type) {
					// work phone
					case Print4DConstants.CONTACT_TYPE_PHONE: 
						workPhone = detail;
						break;
					// private phone
					case Print4DConstants.CONTACT_TYPE_MOBILE: 
						privatePhone = detail;
						break;
					// email
					case Print4DConstants.CONTACT_TYPE_EMAIL: 
						email = detail;
						break;
					// website
					case Print4DConstants.CONTACT_TYPE_INTERNET: 
						website = detail;
						break;
					
				}
			}
		}
		
		// prepare add to contact
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// This raw contact insert must stay at index 0, because every later operation takes its
		// RAW_CONTACT_ID from back reference 0.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// Joined as "Last First"; with only one part present it is used alone, and with neither
		// the display name is empty.
		String name = "";
		if (contactLInfo.getLastName() != null && contactLInfo.getLastName().length() > 0) {
			name += contactLInfo.getLastName();
		}
		if (contactLInfo.getFirstName() != null && contactLInfo.getFirstName().length() > 0) {
			if (name.length() > 0) {
				name += " ";
			}
			name += contactLInfo.getFirstName();
		}
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());

		if (privatePhone != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, privatePhone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,	ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
					.build());
		}

		if (workPhone != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, workPhone)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
					.build());
		}

		if (email != null) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,	ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());
		}
		
		if (website != null) {
			ops.add(ContentProviderOperation.newInsert(	ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.DATA1, website)
					.withValue(ContactsContract.CommonDataKinds.Website.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
					.build());
		}

		// Added even when every address field is null.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, contactLInfo.getStreet())
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, contactLInfo.getPostCode())
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, contactLInfo.getCity())
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, contactLInfo.getCountry())
				.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
				.build());
		
		// Runs when at least one of company or position is set, substituting an empty string for
		// the one that is missing.
		if (contactLInfo.getCompany() != null || contactLInfo.getPosition() !=null) {
			String company = "";
			String position = "";
			if (contactLInfo.getCompany() != null) {
				company = contactLInfo.getCompany();
			}
			if (contactLInfo.getPosition() != null) {				
				position = contactLInfo.getPosition();
			}
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.DATA, company)
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, position)
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.build());
		}
	
		try {			
			// The batch is applied as one call, so the whole list of operations goes through a
			// single applyBatch.
			getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
			if (e.getLocalizedMessage() != null) {
				// Falls back to toString when the exception carries no localized message.
				return e.getLocalizedMessage();
			}
			return e.toString();
		}
		
		return null;
	}
	
	// Context
	public static Context getContext() {
		return instance.getApplicationContext();
	}
	
	public static Resources getRes() {
		return instance.getApplicationContext().getResources();
	}
	
	public static Locale getLocale() {
		return getContext().getResources().getConfiguration().locale;
	}

	/**
	 * ViewPump is set up before instance is assigned, and the resource strings are read after it
	 * so that the debug Toast can call getContext.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font_regular))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
		instance = this;
		
		
		// If reading one string throws, the rest of the block is skipped and later fields such as
		// youtubeDeveloperKey stay null.
		try {
			// Server version
			Print4DManager.serverTrackingUrl = getString(R.string.server_tracking_url);
			Print4DManager.trackingToken = getString(R.string.tracking_token);
			Print4DManager.serverUrl = getString(R.string.server_url);
			// debugMode is a static false, so this branch runs only if that field is changed; it
			// then replaces serverUrl and shows a Toast.
			if (debugMode) {
				serverUrl = "http://debug.example:8081/print4dpub/";
				Toast.makeText(getContext(), "DEBUG MODE", Toast.LENGTH_LONG).show();
			}	
        
			youtubeDeveloperKey = getString(R.string.youtube_developer_key);
        	
		} catch (Exception e) {
			Log.e(TAG, "ERROR", e);
		}
	}
	
	public static void printMemoryInfo() {
	}

	/**
	 * Returns null if either argument is null; the parts are concatenated without URL encoding, so
	 * assetPath "a/b" with layerId "7" gives serverUrl + "assets/a/b?layerid=7&libversion=2".
	 */
	public static String urlToVisualizeLayer(String assetPath, String layerId) {
		if (assetPath != null && layerId != null) {
			return serverUrl+"assets/"+assetPath+"?layerid="+layerId+"&libversion="+LIB_VERSION;
		}
		return null;
	}
}
