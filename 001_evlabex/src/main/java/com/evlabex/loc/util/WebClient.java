/*
 * Wraps one AsyncHttpClient that sends GET requests with query parameters and logs each one at
 * debug level.
 */
package com.evlabex.loc.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Sends the map server's requests; responses arrive on the thread that made the request.
 */
public class WebClient {

    /**
     * One client per WebClient, used by all of its requests.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    public void request(String url, RequestParams params, ResponseHandlerInterface handler) {
        Logger.debug("WebClient", "GET " + url + "?" + params);
        client.get(url, params, handler);
    }
}
