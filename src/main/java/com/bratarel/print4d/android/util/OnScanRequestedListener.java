/*
 * Declares one callback fired when a scan is requested.
 */
package com.bratarel.print4d.android.util;

public interface OnScanRequestedListener {

	public void onScanRequested();
}
