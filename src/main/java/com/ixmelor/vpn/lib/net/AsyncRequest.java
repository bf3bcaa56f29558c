/*
 * Sends every API call as a POST of form parameters to the base URL plus the given path, through
 * one AsyncHttpClient shared by all calls of this instance. Before sending, the path is matched to
 * an ApiProtocol code. Each callback passes that code on with the status code, the raw body as a
 * string and, when the body is a JSON object, the parsed object. The listener interfaces at the
 * end carry these results to callers.
 */
package com.ixmelor.vpn.lib.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.ixmelor.vpn.lib.api.IxmelorApi;
import com.ixmelor.vpn.lib.usage.AcceleratedUsage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * POSTs an API request to the account server (system property ixmelor.api.url) and reports the
 * answer to the listener on the thread that made the request.
 */
public class AsyncRequest {
  /**
   * Used when the property is unset; the uri is appended as it is, with no separator added.
   */
  private static final String DEFAULT_API_URL = "https://api.accel-service.example";

  // Each request gets its own context (falling back to the client's shared one, so cookies stay shared):
  // requests sent at once would otherwise overwrite each other's connection in the one shared context.
  private final AsyncHttpClient mClient = new AsyncHttpClient() {
    @Override
    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
        HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
      return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
          responseHandler, context);
    }
  };

  public void request(Context context, String uri, RequestParams params, final OnAsynRequestListener listener) {
    // Computed once and captured by all three callbacks, so a listener shared by several calls can
    // tell them apart.
    final int protocol = protocolOf(uri);
    // The property is read on every request, so changing it affects the next call.
    String url = System.getProperty("ixmelor.api.url", DEFAULT_API_URL) + uri;

    mClient.post(context, url, params, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] body) {
        // A missing body gives a null string and a null object; the bytes are decoded with the
        // platform default charset.
        String response = body == null ? null : new String(body);
        listener.onSuccess(protocol, statusCode, response, toJson(response));
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        String response = body == null ? null : new String(body);
        // The Throwable is not passed on: the listener sees only the status code and whatever body
        // came back.
        listener.onFailure(protocol, statusCode, response, toJson(response));
      }

      @Override
      public void onRetry(int retryNo) {
        // Only the protocol is reported; the retry count is dropped.
        listener.onRetry(protocol);
      }
    });
  }

  private static JSONObject toJson(String response) {
    try {
      // Returns null rather than throwing for text that is not a JSON object, including a JSON
      // array such as "[1]".
      return response == null ? null : new JSONObject(response);
    } catch (JSONException e) {
      return null;
    }
  }

  private static int protocolOf(String uri) {
    // The two arrays are parallel: index i of uris maps to index i of protocols, so a new API must
    // be added to both at the same position. Matching is exact, so a path with a query string or a
    // trailing slash gives NONE.
    String[] uris = {IxmelorApi.ApiUri.PING, IxmelorApi.ApiUri.GET_USER_INFO, IxmelorApi.ApiUri.SET_USER_INFO,
        IxmelorApi.ApiUri.REGISTER_USER, IxmelorApi.ApiUri.UNREGISTER_USER, IxmelorApi.ApiUri.GET_TRAVELER_LOCATION,
        IxmelorApi.ApiUri.GENERATE_OPEN_VPN_PROFILE, IxmelorApi.ApiUri.GET_USER_TRAFFIC_USAGE,
        IxmelorApi.ApiUri.GET_USER_ACCELERATED_USAGE, IxmelorApi.ApiUri.STOP_VPN};
    int[] protocols = {IxmelorApi.ApiProtocol.PING, IxmelorApi.ApiProtocol.GET_USER_INFO,
        IxmelorApi.ApiProtocol.SET_USER_INFO, IxmelorApi.ApiProtocol.REGISTER_USER,
        IxmelorApi.ApiProtocol.UNREGISTER_USER, IxmelorApi.ApiProtocol.GET_TRAVELER_LOCATION,
        IxmelorApi.ApiProtocol.GENERATE_OPEN_VPN_PROFILE, IxmelorApi.ApiProtocol.GET_USER_TRAFFIC_USAGE,
        IxmelorApi.ApiProtocol.GET_USER_ACCELERATED_USAGE, IxmelorApi.ApiProtocol.STOP_VPN};
    for (int i = 0; i < uris.length; i++) {
      if (uris[i].equals(uri)) {
        return protocols[i];
      }
    }
    return IxmelorApi.ApiProtocol.NONE;
  }

  /**
   * obj is null whenever the body is absent or not a JSON object, so implementers must check it
   * before use.
   */
  public interface OnAsynRequestListener {
    public void onSuccess(int protocol, int statusCode, String response, JSONObject obj);
    public void onFailure(int protocol, int statusCode, String response, JSONObject obj);
    public void onRetry(int protocol);
  }

  public interface OnTrafficListener {
    /**
     * The usage values arrive as strings, unparsed.
     */
    public void onResult(int statusCode, String uid, String remain, String used, String upload, String download);
  }

  public interface OnAcceleratedListener {
    public void onResult(int statusCode, List<AcceleratedUsage.AcceleratedUsageResponse> list);
  }
}
