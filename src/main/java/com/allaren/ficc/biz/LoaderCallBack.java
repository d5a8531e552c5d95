package com.allaren.ficc.biz;

import com.android.volley.VolleyError;

/**
 * Result of one page of a list loader; page 0 is the first page.
 */
public interface LoaderCallBack<T> {

	public void onSuccess(T resp, int page);

	public void onFailed(VolleyError error, int page);
}
