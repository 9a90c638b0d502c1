/*
 * Builds one Volley request queue on first use and hands each request to it. The queue is backed
 * by a disk cache in the app's cache directory and an HttpURLConnection stack.
 */
package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.lorlabex.tools.KGTools;

import java.io.File;

public final class NetworkUtils {

    private static RequestQueue requestQueue;

    /**
     * Sends the request on the SDK's queue (HttpURLConnection), started on first use.
     */
    public static void add(Request<?> request) {
        // Only the first add builds and starts the queue; later adds reuse it, and only that first
        // add needs an activity in KGTools.
        if (requestQueue == null) {
            // The cache gets its own "obterex-volley" subfolder inside the app's cache directory.
            File cacheDir = new File(KGTools.getActivity().getApplicationContext().getCacheDir(), "obterex-volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
