/*
 * Runs a Volley request whose response body is parsed as a JSON object and, when a Context has
 * been set, records reachability in AppUtils.enabled and broadcasts it locally as a
 * netWorkStatusChange intent with the IS_REACHABLE extra. Success marks the network reachable; an
 * error marks it unreachable only when it is a NoConnectionError. Every retry policy set on it is
 * swapped for a fixed one.
 */
package com.zenrano.net;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenrano.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Request} that parses the response as a {@link org.json.JSONObject} and broadcasts whether the network is reachable.
 */
public class NetworkStatusJsonRequest extends Request<JSONObject> {

   private Response.Listener<JSONObject> listener;
   private Context context;
   private Map<String, String> params;
   /**
    * Defaults to NORMAL until setPriority is called; Volley reads it through getPriority.
    */
   private Priority priority = Priority.NORMAL;

   /**
    * Makes a request and returns a parsed object from JSON.
    *
    * @param method HTTP method of the request
    * @param url URL of the request to make
    * @param params map returned by {@link #getParams()}
    * @param listener Listener to receive the JSON response
    * @param errorListener Error listener, or null to ignore errors.
    */
   public NetworkStatusJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
      super(method, url,  errorListener);
      this.listener = listener;
      this.params = params;

   }

   @Override
   protected Map<String, String> getParams() {
      return this.params;
   }


   @Override
   public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
      // The supplied policy is ignored; whatever the caller passes, the request runs with the
      // fixed policy below.
      return super.setRetryPolicy(createRetryPolicy());
   }

   private RetryPolicy createRetryPolicy() {
      float backoffMultiplier = 1f;
      // 8000 ms first timeout and one retry; with multiplier 1 the retry's timeout grows to 8000 +
      // 8000 × 1 = 16000 ms.
      return new DefaultRetryPolicy(8000, 1, backoffMultiplier);

   }

   /**
    * Optional: without a context no broadcast is sent and AppUtils.enabled is left as it was.
    */
   public void setContext(Context context){
      this.context = context;
   }

   @Override
   protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
      try {
         // The charset comes from the response headers; encoding and JSON failures both end in a
         // ParseError instead of an exception.
         String jsonString = new String(response.data,
            HttpHeaderParser.parseCharset(response.headers));
         return Response.success(new JSONObject(jsonString),
            HttpHeaderParser.parseCacheHeaders(response));
      }catch (UnsupportedEncodingException e)
      {
         return Response.error(new ParseError(e));
      }catch (JSONException je){
         return Response.error(new ParseError(je));
      }
   }

   @Override
   protected void deliverResponse(JSONObject response) {
      if(this.context != null) {
         AppUtils.enabled = true;
         Intent intent = new Intent("netWorkStatusChange");
         intent.putExtra("IS_REACHABLE", true);
         LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
      // The listener is called whether or not a context was set.
      listener.onResponse(response);
   }

   @Override
   public void deliverError(VolleyError error) {

      // The error listener runs before the status broadcast.
      super.deliverError(error);

      // Only a NoConnectionError counts as unreachable; any other error, such as a timeout or a
      // server error status, is broadcast as reachable.
      if (error instanceof NoConnectionError && this.context != null) {

         AppUtils.enabled = false;
         Intent intent = new Intent("netWorkStatusChange");
         intent.putExtra("IS_REACHABLE", false);
         LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }else if(this.context != null) {
         AppUtils.enabled = true;
         Intent intent = new Intent("netWorkStatusChange");
         intent.putExtra("IS_REACHABLE", true);
         LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
   }

   @Override
   public Priority getPriority() {
      return priority;
   }

   public void setPriority(Priority priority) {
      this.priority = priority;
   }

}
