/*
 * Builds each backend call and sends it through one lazily made Volley queue. The public methods
 * turn a path and a parameter map into a url or a JSON body, wrap it in a GsonRequest (or an
 * UploadRequest for a multipart file), and add it to the queue, whose BodyDeleteStack executes it.
 * Both request classes read their headers from authHeaders when they are constructed, so a token
 * stored after that is not seen by a request already made. GsonRequest unwraps the envelope on
 * success and on error statuses alike; only GET keeps Volley's default retry policy.
 */
package com.allaren.ficc.net;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.android.mymime.MyHttpStrictMultipart;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one way to its backend: a single Volley queue. Every request carries the stored token
 * and the device id as the headers "token" and "deviceid". A reply is the envelope
 * {"code":"0","msg":"...","result":...}, parsed with Gson into the given class; the Listener gets
 * it only when code is "0", otherwise the ErrorListener gets a VolleyError carrying msg.
 * Callbacks arrive on the main thread.
 */
public class FiccRequest {

    /**
     * Used for query encoding, JSON bodies and text form fields, and as the fallback when a reply
     * names no charset.
     */
    private static final String UTF_8 = "utf-8";
    /**
     * Thirty seconds for an upload, against Volley's default timeout for JSON requests.
     */
    private static final int UPLOAD_TIMEOUT_MS = 30000;
    private static FiccRequest instance;

    private final RequestQueue mQueue;
    private final Gson mGson = new Gson();
    /**
     * One counter is shared by all paths: if a get to "user/info" is the third get made, its tag
     * is "user/info#3", so no two get tags are equal.
     */
    private final AtomicInteger mTagCount = new AtomicInteger();

    private FiccRequest() {
        // BodyDeleteStack replaces the default HTTP stack for every request in the queue, not just
        // DELETEs.
        mQueue = Volley.newRequestQueue(FiccApp.getApp(), new BodyDeleteStack());
    }

    /**
     * Synchronized so two threads asking at once still share a single queue.
     */
    public static synchronized FiccRequest getInstance() {
        if (instance == null) {
            instance = new FiccRequest();
        }
        return instance;
    }

    /**
     * GET with params in the query string. Returns the request's tag for cancelPendingRequests.
     */
    public <T extends BaseResp> String get(String path, Map<String, Object> params, Class<T> cls,
                                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        return getWithTag(path, params, cls, listener, errorListener, path + "#" + mTagCount.incrementAndGet());
    }

    public <T extends BaseResp> String getWithTag(String path, Map<String, Object> params, Class<T> cls,
                                                  Response.Listener<T> listener, Response.ErrorListener errorListener,
                                                  String tag) {
        // A null body makes GsonRequest.getBody return null, so nothing is written after the
        // headers.
        GsonRequest<T> request = new GsonRequest<>(Request.Method.GET, buildUrl(path, params), null, cls,
                listener, errorListener);
        // A caller can pass the same tag to several getWithTag calls and drop them all with one
        // cancelPendingRequests.
        request.setTag(tag);
        mQueue.add(request);
        return tag;
    }

    /**
     * POST with params as a JSON body.
     */
    public <T extends BaseResp> void post(String path, Map<String, Object> params, Class<T> cls,
                                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The path is appended to BASE_URL as it is; null params still send a body, "{}".
        mQueue.add(new GsonRequest<>(Request.Method.POST, Constants.BASE_URL + path, toJson(params), cls,
                listener, errorListener));
    }

    /**
     * PUT with params as a JSON body.
     */
    public <T extends BaseResp> void put(String path, Map<String, Object> params, Class<T> cls,
                                         Response.Listener<T> listener, Response.ErrorListener errorListener) {
        mQueue.add(new GsonRequest<>(Request.Method.PUT, Constants.BASE_URL + path, toJson(params), cls,
                listener, errorListener));
    }

    /**
     * DELETE with params in the query string and no body.
     */
    public <T extends BaseResp> void delete(String path, Map<String, Object> params, Class<T> cls,
                                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // With a null body BodyDeleteStack hands this request on to HurlStack.
        mQueue.add(new GsonRequest<>(Request.Method.DELETE, buildUrl(path, params), null, cls,
                listener, errorListener));
    }

    /**
     * DELETE with params as a JSON body.
     */
    public <T extends BaseResp> void delete_body(String path, Map<String, Object> params, Class<T> cls,
                                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The body is not null, so BodyDeleteStack writes this DELETE itself.
        mQueue.add(new GsonRequest<>(Request.Method.DELETE, Constants.BASE_URL + path, toJson(params), cls,
                listener, errorListener));
    }

    /**
     * POSTs a multipart/form-data body to the absolute url: the text fields, then the file at
     * filePath under fileField. The Listener gets the reply's body.
     */
    public void upload(String url, Map<String, String> fields, String fileField, String filePath,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        List<FormBodyPart> parts = new ArrayList<>();
        ContentType text = ContentType.create("text/plain", Charset.forName(UTF_8));
        // fields must not be null: its entries are read here; an empty map sends the file part
        // alone.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            parts.add(new FormBodyPart(field.getKey(), new StringBody(field.getValue(), text)));
        }
        // The file part goes after all the text fields; the file is read only when the body is
        // built, not here.
        parts.add(new FormBodyPart(fileField, new FileBody(new File(filePath))));
        // The boundary is a random UUID without its dashes, 32 hex characters.
        MyHttpStrictMultipart form = new MyHttpStrictMultipart("form-data", Charset.forName(UTF_8),
                UUID.randomUUID().toString().replace("-", ""), parts);
        // url is used as given, not joined with BASE_URL.
        mQueue.add(new UploadRequest(url, form, listener, errorListener));
    }

    /**
     * Cancels the requests that carry tag; a null tag cancels nothing.
     */
    public void cancelPendingRequests(String tag) {
        if (tag != null) {
            mQueue.cancelAll(tag);
        }
    }

    private String buildUrl(String path, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(Constants.BASE_URL).append(path);
        if (params != null) {
            // A path that already holds a query, such as "list?type=1", gets its first parameter
            // after '&' instead of '?'.
            char sep = path.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Null values are skipped: {"a":null,"b":2} gives "?b=2", and all-null params add
                // no '?' at all.
                if (param.getValue() == null) {
                    continue;
                }
                // Keys and values are form-encoded in UTF-8, so a space becomes '+' and '&'
                // becomes "%26".
                url.append(sep).append(encode(param.getKey())).append('=')
                        .append(encode(param.getValue().toString()));
                sep = '&';
            }
        }
        return url.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, UTF_8);
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private byte[] toJson(Map<String, Object> params) {
        try {
            // Null params become an empty JSON object.
            return mGson.toJson(params != null ? params : new HashMap<String, Object>()).getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The headers that every request carries.
     */
    private static Map<String, String> authHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Without a stored token the header is still sent, with an empty value.
        headers.put("token", SharedPreferencesUtil.instance().getStringExtra("token", ""));
        headers.put("deviceid", FiccApp.deviceId != null ? FiccApp.deviceId : "");
        return headers;
    }

    private static String bodyString(NetworkResponse response) throws UnsupportedEncodingException {
        // The charset comes from the reply's Content-Type header, falling back to UTF-8.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, UTF_8));
    }

    private class GsonRequest<T extends BaseResp> extends Request<T> {
        private final byte[] mBody;
        private final Class<T> mClass;
        private final Response.Listener<T> mListener;
        /**
         * Built once per request, so a retry carries the same token as the first attempt.
         */
        private final Map<String, String> mHeaders = authHeaders();

        GsonRequest(int method, String url, byte[] body, Class<T> cls, Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            mBody = body;
            mClass = cls;
            mListener = listener;
            // Each reply is fetched from the network; nothing is kept in Volley's cache.
            setShouldCache(false);
            if (method != Method.GET) {
                // a request that changes data is sent once, not again after a timeout
                setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            return mBody;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // An empty body gives a null result here, which is reported as a ParseError.
                T resp = mGson.fromJson(bodyString(response), mClass);
                if (resp == null) {
                    return Response.error(new ParseError(response));
                }
                // Any code other than "0", a missing one included, goes to the ErrorListener; a
                // null msg gives a VolleyError without a message.
                if (!"0".equals(resp.code)) {
                    return Response.error(new VolleyError(resp.msg));
                }
                return Response.success(resp, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        /**
         * An error status whose body is a failed envelope (for example 401 "not logged in")
         * becomes a VolleyError carrying its msg, as on status 200.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // A timeout or a failed connection has no networkResponse, so such an error passes
            // through unchanged.
            NetworkResponse response = volleyError.networkResponse;
            if (response != null && response.data != null) {
                try {
                    BaseResp resp = mGson.fromJson(bodyString(response), BaseResp.class);
                    // msg must be present, so an error body like {"code":"5"} keeps Volley's own
                    // error and its status.
                    if (resp != null && resp.msg != null && !"0".equals(resp.code)) {
                        return new VolleyError(resp.msg);
                    }
                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                    // not an envelope: the error stays as Volley made it
                }
            }
            return volleyError;
        }

        @Override
        protected void deliverResponse(T response) {
            // The Listener may be null for calls whose reply is not needed; failures still reach
            // the ErrorListener.
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    private static class UploadRequest extends Request<String> {
        private final MyHttpStrictMultipart mForm;
        private final Response.Listener<String> mListener;
        private final Map<String, String> mHeaders = authHeaders();

        UploadRequest(String url, MyHttpStrictMultipart form, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
            super(Method.POST, url, errorListener);
            mForm = form;
            mListener = listener;
            setShouldCache(false);
            // a file takes longer than a JSON request; it is sent once
            setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

        @Override
        public String getBodyContentType() {
            return mForm.getContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // BodyDeleteStack calls getBody once to look for a DELETE body and HurlStack calls it
            // again to write the POST, so the whole form, file included, is built in memory on
            // each call.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                mForm.writeTo(out);
            } catch (IOException e) {
                // AuthFailureError is the checked exception getBody may throw, so a missing or
                // unreadable file is reported to the ErrorListener this way.
                throw new AuthFailureError("cannot read the file to upload", e);
            }
            return out.toByteArray();
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is passed on as text with no envelope check, so a failed envelope
                // reaches the Listener.
                return Response.success(bodyString(response), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    /**
     * Volley's HurlStack sends a DELETE without its body; this stack sends the body of a DELETE
     * (delete_body) and leaves every other request to HurlStack.
     */
    private static class BodyDeleteStack extends HurlStack {
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            byte[] body = request.getBody();
            // Every non-DELETE, and a DELETE without a body, takes HurlStack's usual path.
            if (request.getMethod() != Request.Method.DELETE || body == null) {
                return super.executeRequest(request, additionalHeaders);
            }
            // HurlStack's createConnection opens this connection the same way it opens its own.
            HttpURLConnection connection = createConnection(new URL(request.getUrl()));
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            Map<String, String> headers = new HashMap<>(additionalHeaders);
            // The request's own headers go in last and so win over additionalHeaders of the same
            // name.
            headers.putAll(request.getHeaders());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod("DELETE");
            connection.setDoOutput(true);
            // Set after the header loop, so it replaces any Content-Type the request's headers
            // carried.
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Writing the body and reading the status here sends the request and waits for the
            // reply.
            int status = connection.getResponseCode();
            List<Header> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; it is not a header and
                // is skipped.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        responseHeaders.add(new Header(field.getKey(), value));
                    }
                }
            }
            // For a status of 400 or more getInputStream would throw, so the error body is read
            // from the error stream instead.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A reply without a body, such as a 204 or an error with no error stream, is returned
            // without content.
            if (in == null) {
                return new HttpResponse(status, responseHeaders);
            }
            // Volley reads and closes the stream; the length is -1 when the server sends none.
            return new HttpResponse(status, responseHeaders, connection.getContentLength(), in);
        }
    }
}
