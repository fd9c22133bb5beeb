/*
 * Volley request that sends a string map either as form data or as a JSON object and turns the
 * response body into an instance of clazz with Gson. Volley first asks getBodyContentType and
 * getBody, which both depend on sendJson; after the network call it runs parseNetworkResponse on a
 * worker thread and passes a successful result to deliverResponse, which forwards it to the
 * listener. Every constructor installs the same long retry policy.
 */
package parkey.sma.com.parkey.facades.requests;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class GsonRequest<T> extends Request<T> {

    private static final String TAG = GsonRequest.class.getSimpleName();

    private Gson mGson = new Gson();

    private Class<T> clazz;

    private Map<String, String> headers;

    private Map<String, String> params;

    private boolean sendJson;

    private Response.Listener<T> listener;

    /**
     * 250 * 1000 ms is 250 s, the initial per-attempt timeout given to DefaultRetryPolicy; each
     * retry grows it by the backoff multiplier.
     */
    private final int timeout = 250 * 1000; //about 4 min


    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params,
                       boolean paramsUseJson,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.params = params;
        sendJson = paramsUseJson;
        this.listener = listener;
        this.headers = null;
        this.mGson = new Gson();
        setRetryPolicy(new DefaultRetryPolicy(timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    /**
     * Leaves params and headers null, so the request has no body in either mode and uses Volley's
     * default headers.
     */
    public GsonRequest(int method, String url, Class<T> clazz, boolean paramsUseJson,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
        sendJson = paramsUseJson;
        this.mGson = new Gson();
        setRetryPolicy(new DefaultRetryPolicy(timeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

    public GsonRequest(int method, String url, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, false, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        // Must agree with getBody: JSON bodies are labeled as JSON, otherwise Volley's
        // form-encoded content type applies.
        if (sendJson) {
            return "application/json;";
        }
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Form mode defers to Volley, which URL-encodes getParams; JSON mode serializes the same
        // map itself, and a null or empty map gives no body.
        if (!sendJson) {
            return super.getBody();
        } else {
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                return encodeJson(params, getParamsEncoding());
            }
            return null;
        }
    }

    private byte[] encodeJson(Map<String, String> params, String paramsEncoding) {
        try {
            // JSONObject turns each entry into a string member, e.g. a map with user=ab becomes
            // {"user":"ab"}, and the text is then encoded with the request's parameter charset.
            JSONObject object = new JSONObject(params);
            String jsonParamsStr = object.toString();
            Log.d(TAG, "encoded json params length: " + jsonParamsStr.length());
            return jsonParamsStr.getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // Rewraps the checked exception as unchecked because getBody can only declare
            // AuthFailureError.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on its delivery thread, the main thread by default, only after
        // parseNetworkResponse succeeds; listener must be non-null.
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response ret = null;
        try {
            // JSON without a charset in its content type is read as UTF-8.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            Log.d(TAG, "network response length: " + json.length());
            // Cache headers come from the response so Volley's cache can reuse it; an empty body
            // makes Gson return null, which is still delivered as a success.
            ret = Response.success(mGson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Decoding and JSON syntax failures become ParseError results routed to the error
            // listener instead of throwing on Volley's worker thread.
            ret = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            ret = Response.error(new ParseError(e));
        }
        return ret;
    }

}
