/*
 * Declares one callback that hands on the Uri a file chooser returned.
 */
package com.bratarel.print4d.android.util;

import android.net.Uri;

public interface ForwardFileChooserResultListener {

	public void handleFileChooserResult(Uri uri);
}
