package com.lannorex.guggysdk.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Volley GET request that downloads a file and delivers its raw bytes.
 */
public class FileRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> headers;

    /**
     * @param url     URL of the file
     * @param headers extra headers, or null for none
     */
    public FileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> headers) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
