/*
 * Declares one callback fired when a file chooser is requested.
 */
package com.bratarel.print4d.android.util;

public interface OnFileChooserRequestedListener {

	public void onFileChooserRequested();
}
