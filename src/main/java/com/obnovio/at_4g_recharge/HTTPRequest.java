/*
 * Volley string request whose URL is a base URL followed by a path, sending its parameters as a
 * form-encoded body. BalanceFragment uses it with a POST to "get_credit".
 */
package com.obnovio.at_4g_recharge;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class HTTPRequest extends StringRequest {
    private static final String TAG = "http";
    /**
     * Taken from a system property, falling back to a fixed default. The path is appended as-is,
     * so the base must end with "/"; "get_credit" then yields the base followed by "get_credit".
     */
    private static final String baseURL = System.getProperty("recharge.baseURL", "https://recharge.example/");
    private Map<String, String> params;

    public HTTPRequest(int method, String uri, @Nullable Map<String, String> p, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, baseURL + uri, listener, errorListener);
        Log.i(TAG, "BASEURI: " + baseURL);
        params = p;
    }

    /**
     * Volley encodes this map into the request body for POST and PUT; a null map sends no body.
     */
    @Nullable
    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * Replaces Volley's default headers with only a form-encoding content type.
     */
    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }
}
