/*
 * A Volley request whose body is the given form map and whose reply body goes to the listener as
 * text, with no JSON parsing done here.
 */
package com.cynerix.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 表单参数请求，返回的JSON按UTF-8解码成字符串
 */
public class FormRequestWithJSONString extends Request<String> {

    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<String> listener;

    public FormRequestWithJSONString(int method, String url, Map<String, String> params,
            Map<String, String> headers, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley builds no body when this map is null or empty.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this default-charset fallback
            // is not expected to run.
            parsed = new String(response.data);
        }
        // The reply's cache headers feed the queue's disk cache entry.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener drops the response silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
