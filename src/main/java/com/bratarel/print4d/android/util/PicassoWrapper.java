/*
 * Loads images through Picasso and, when a bitmap arrives from the network, writes it to the local
 * cache and records its URL-to-file mapping in CacheDatabase. with creates a wrapper, load records
 * the URL and returns a RequestCreatorWrapper, and into(ImageView) attaches a Target. That Target
 * shows the bitmap, queues network results for a background task, and on failure falls back to a
 * cached file for the same URL. The queues and the task are static, so every wrapper shares one
 * saving pipeline.
 */
package com.bratarel.print4d.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.bratarel.print4d.android.Print4DManager;
import com.bratarel.print4d.android.persistence.CacheDatabase;
import com.bratarel.print4d.android.persistence.FileMapping;
import com.bratarel.print4d.android.persistence.LocalCache;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The PicassoWrapper class is a wrapper to {@link com.squareup.picasso picasso}.
 * It has most of picasso's functionality, but in addition also saves the bitmaps after they have been
 * loaded via network to local cache.
 */
public class PicassoWrapper {

	public static final String TAG = PicassoWrapper.class.getSimpleName();

	private static final CacheDatabase DB = new CacheDatabase(Print4DManager.getContext());
	/**
	 * Reused while running; cacheAsync creates a new task only when none exists or the last one is
	 * FINISHED.
	 */
	private static AsyncTask<Void, Void, Void> cacheExecutor;
	/**
	 * Parallel queues: the nth URL belongs to the nth bitmap, which holds as long as both are
	 * added and polled in the same order.
	 */
	private static ConcurrentLinkedQueue<Bitmap> bitmapsToCache = new ConcurrentLinkedQueue<>();
	private static ConcurrentLinkedQueue<String> urlsToCache = new ConcurrentLinkedQueue<>();
	/**
	 * Set by load and read later by the target callbacks, so it holds the URL of the latest load
	 * on this wrapper.
	 */
	private String urlToLoad;
	private Picasso picasso;

	private PicassoWrapper(Picasso picasso) {
		this.picasso = picasso;
	}

	public static PicassoWrapper with(Context context) {
		return new PicassoWrapper(Picasso.with(context));
	}

	public RequestCreatorWrapper load(String requestUrl) {
		// Null, empty or whitespace-only URLs are swapped for a fixed dummy address, so Picasso
		// always receives a non-empty URL.
		if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(requestUrl.trim())) {
			requestUrl = "http://fake-url.fake";
		}

		this.urlToLoad = requestUrl;
		return new RequestCreatorWrapper(picasso.load(requestUrl));
	}

	/**
	 * Runs on the background task. A URL with a mapping overwrites its existing file and refreshes
	 * the timestamp; a new URL lets LocalCache pick the path (null is passed) and stores a JPEG
	 * mapping.
	 */
	private void saveBitmapLocally(String url, Bitmap bitmap) {
		FileMapping mapping = DB.getFileMappingByUrl(url);
		if (mapping != null) {
			LocalCache.saveBitmapToFile(mapping.getLocalPath(), bitmap);
			mapping.setTimestamp(System.currentTimeMillis());
			DB.saveFileMapping(mapping);
		}
		else {
			String filePath = LocalCache.saveBitmapToFile(null, bitmap);
			DB.saveFileMapping(new FileMapping(url, filePath, FileMapping.MimeType.JPEG, null));
		}
	}

	private void cacheAsync(Bitmap bitmap) {
		// The URL is queued before the bitmap, so the worker, which loops on the bitmap queue,
		// polls the two in matching order.
		urlsToCache.add(urlToLoad);
		bitmapsToCache.add(bitmap);
		if (cacheExecutor == null || cacheExecutor.getStatus() == AsyncTask.Status.FINISHED) {
			Log.d(TAG, "new image cache executor");
			cacheExecutor = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Keeps draining until the bitmap queue is empty, so items added while the
					// task runs are saved by the same task.
					while (!bitmapsToCache.isEmpty()) {
						saveBitmapLocally(urlsToCache.poll(), bitmapsToCache.poll());
					}

					return null;
				}
			};

			cacheExecutor.execute();
		}
	}

	/**
	 * Inner class, so its targets reach the outer wrapper's picasso, urlToLoad and cacheAsync.
	 */
	public class RequestCreatorWrapper {

		private RequestCreator requestCreator;

		private RequestCreatorWrapper(RequestCreator creator) {
			this.requestCreator = creator;
		}

		public RequestCreatorWrapper placeholder(int resourceId) {
			this.requestCreator = requestCreator.placeholder(resourceId);
			return this;
		}

		public void into(final ImageView imageView) {
			Target target = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					Log.d(TAG, "onBitmapLoaded from: " + loadedFrom);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}

					// Only network loads are saved locally; disk and memory hits are not written
					// again.
					switch (loadedFrom) {
						case NETWORK:
							cacheAsync(bitmap);
							break;
						case DISK:
						case MEMORY:
						default:
							break;
					}
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					Log.d(TAG, "onBitmapFailed " + urlToLoad);

					// Check if file for this URL is locally available => Load local file instead.
					FileMapping localMapping = DB.getFileMappingByUrl(urlToLoad);
					// A locally cached copy for the same URL is loaded from its file straight into
					// the view; with no mapping, the view keeps what it already showed.
					if (localMapping != null) {
						picasso.load(new File(localMapping.getLocalPath()))
								.into(imageView);
					}
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					imageView.setImageDrawable(placeHolderDrawable);
				}
			};

			// Picasso keeps only a weak reference to a Target, so the view's tag holds this one
			// strongly until the load ends.
			imageView.setTag(target);
			requestCreator.into(target);
		}

		public void into(final ImageView imageView, com.squareup.picasso.Callback callback) {
			// Passes straight to Picasso, so this path neither saves network images locally nor
			// falls back to the cache on failure.
			requestCreator.into(imageView, callback);
		}
	}
}
