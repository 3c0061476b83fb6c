/*
 * Declares an empty class with no fields or methods.
 */
package com.bratarel.print4d.android.util;

public class AnalyticsHelper {
}
