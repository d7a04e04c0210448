package com.synerio.library.data.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synerio.library.R;

/**
 * Holds the Volley queue and the server's base URL, the string setting api_url.
 */
public class BaseService {
    protected static RequestQueue mQueue;
    protected static String mBaseUrl;

    public static void init(Context context) {
        mQueue = Volley.newRequestQueue(context.getApplicationContext());
        mBaseUrl = context.getString(R.string.api_url);
    }

    public static RequestQueue getQueue() {
        return mQueue;
    }
}
