/*
 * A single callback for async requests; managers send a null result when unsuccessful.
 */
package com.bratarel.print4d.android.webservices;

public interface RequestCallback<T> {
    void onResponse(boolean successful, T result);
}
