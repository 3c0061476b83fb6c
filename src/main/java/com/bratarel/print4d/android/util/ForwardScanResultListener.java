/*
 * Declares one callback that hands on the text a scan produced.
 */
package com.bratarel.print4d.android.util;

public interface ForwardScanResultListener {

	public void handleScannerResult(String scanResult);
}
